/*
 * Reads, saves and deletes Role records in one of two stores chosen from the role configuration
 * element: a database table or an XML file. Each public method asks isDatabase(el) which store to
 * use and hands off to a private database or file helper. The database helpers build SQL from the
 * element's table attribute and from its roleid, name and parentid child elements, whose column
 * attributes, when present, name the columns. The file helpers load the whole list through
 * XmldbManager, change it in memory and write the whole list back.
 */
package org.soldatec.config.sysmanager.entity;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.xml.XmldbManager;
import org.soldatec.exception.ZReportException;

public class RoleDAO extends BaseDAO{

  /**
   * Configuration element for roles; it stays null when sysmanagerEl is null, and getTable then
   * returns null.
   */
  private Element el = (sysmanagerEl == null)?null:sysmanagerEl.element("role");
  /**
   * Returns the role element's table attribute, or null when the element or the attribute is
   * absent.
   */
  private String getTable(){
    if(el!=null){
      Attribute atr = el.attribute("table");
      if(atr!=null){
        return atr.getValue();
      }
    }
    return null;
  }
  /**
   * Returns null, not an empty list, when no file is configured, so callers must check for null.
   */
  private List loadRolesFromFile() throws ZReportException{
    String file = this.getFile(el)	;
    if(file==null){return null;}
    XmldbManager dbm = new XmldbManager();
    List list = dbm.loadAll( file , Role.class );
    return list;
  }
  /**
   * Scans the full file list and returns the first role whose id equals roleid, or null when there
   * is no match, no file or an empty list.
   */
  private Role loadRoleFromFile(String roleid) throws ZReportException{
    List roles = loadRolesFromFile();
    if(roles!=null && roles.size()>0){
      Iterator it = roles.iterator();
      while(it.hasNext()){
        Role role = (Role)it.next();
        if(role.getRoleid().equals(roleid)){
          return role;
        }
      }
      return null;
    }
    return null;
  }
  private List loadRolesFormDatabase() throws ZReportException{
    return loadRolesFromDatabase(null);
  }
  /**
   * Reuses the filtered query and takes the first row, so if several rows share the id, only the
   * first one the database returns is used.
   */
  private Role loadRoleFromDatabase(String roleid) throws ZReportException{
    List list = loadRolesFromDatabase(roleid);
    if(list!=null && list.size()>0){
      return (Role)list.get(0);
    }
    return null;
  }
  /**
   * Runs select * on the configured table and adds a where clause on the roleid column when roleid
   * is non-null; a null roleid loads every row.
   */
  @SuppressWarnings("unchecked")
  private List loadRolesFromDatabase(String roleid) throws ZReportException{
    List<Role> list = new ArrayList<Role>();
    DBManager dm = new DBManager();
    String dbname = this.getDatabase(el);
    String table = getTable();
    // A missing or blank table name gives an empty list before any connection is opened.
    if(table==null || table.trim().equals("")){return list;}
    ResultSet rs = null;
    PreparedStatement ps = null;
    Connection conn = null;
    try{
      Element roleidEl = el.element("roleid");
      Element nameEl = el.element("name");
      Element parentidEl = el.element("parentid");


      String sql = "select * from "+table;
      if(roleid!=null){
        // For example, <roleid column="ROLE_ID"/> filters on ROLE_ID, while a bare <roleid/>
        // filters on a column named roleid.
        Attribute attr = roleidEl.attribute("column");
        String fieldName = (attr==null)?roleidEl.getName():attr.getValue();
        sql += " where "+fieldName+"=?";
      }
      conn = dm.getConnection(dbname);
      ps = conn.prepareStatement(sql);
      if(roleid!=null){ps.setString(1, roleid);}
      rs = ps.executeQuery();

      ResultSetMetaData md = rs.getMetaData();
      int columnCount = md.getColumnCount();

      while(rs.next()){
        Role role = new Role();
        Map rowValues = role.getRowvalues();
        if(rowValues==null){
          rowValues = new HashMap();
          role.setRowvalues(rowValues);
        }
        // Every column is copied into rowvalues under its lower-cased name, e.g. ROLE_NAME becomes
        // role_name, so columns beyond the three mapped ones stay available.
        for(int i=1;i<=columnCount;i++){
          String columnName = md.getColumnName(i);
          rowValues.put(columnName.toLowerCase(), rs.getObject(columnName));
        }

        if(roleidEl!=null){
          String fieldName = roleidEl.getName();
          Attribute atr_column = roleidEl.attribute("column");
          if(atr_column!=null){fieldName = atr_column.getValue();}
          Object value = null;
          // If the mapped column is not in the result, getObject throws; the exception is ignored
          // and the property is set to null.
          try{
            value = rs.getObject(fieldName);
          }catch(Exception e){}
          role.setRoleid((value==null)?null:value.toString());
        }
        if(nameEl!=null){
          String fieldName = nameEl.getName();
          Attribute atr_column = nameEl.attribute("column");
          if(atr_column!=null){fieldName = atr_column.getValue();}
          Object value = null;
          try{
            value = rs.getObject(fieldName);
          }catch(Exception e){}
          role.setName((value==null)?null:value.toString());
        }
        if(parentidEl!=null){
          String fieldName = parentidEl.getName();
          Attribute atr_column = parentidEl.attribute("column");
          if(atr_column!=null){fieldName = atr_column.getValue();}
          Object value = null;
          try{
            value = rs.getObject(fieldName);
          }catch(Exception e){}
          role.setParentid((value==null)?null:value.toString());
        }

        list.add(role);
      }

    }catch(ZReportException e){
      e.printStackTrace();
      throw e;
    }catch(SQLException e){
      e.printStackTrace();
      throw new ZReportException(e);
    }finally{
      if(rs!=null){try{rs.close();}catch(SQLException e){e.printStackTrace();}}
      if(ps!=null){try{ps.close();}catch(SQLException e){e.printStackTrace();}}
      dm.freeConnection(dbname, conn);
    }
    return list;
  }
  /**
   * In the file branch this returns null when no file is configured or no id matches.
   */
  public Role loadRole(String roleid) throws ZReportException {
    if(this.isDatabase(el)){
      return loadRoleFromDatabase(roleid);
    }else{
      return loadRoleFromFile(roleid);
    }
  }
  /**
   * The file branch can return null, while the database branch returns an empty list when no table
   * is set.
   */
  public List loadRoles() throws ZReportException {
    if(this.isDatabase(el)){
      return loadRolesFormDatabase();
    }else{
      return loadRolesFromFile();
    }
  }
  /**
   * Does nothing when the roleid element is absent. On success it commits explicitly; on an SQL
   * failure it rolls back before rethrowing as a ZReportException.
   */
  private void deleteRoleFromDatabase(String roleid) throws ZReportException {
    Element roleidEl = el.element("roleid");
    if(roleidEl==null){return;}
    String fieldName = roleidEl.getName();
    Attribute atr_column = roleidEl.attribute("column");
    if(atr_column!=null){fieldName = atr_column.getValue();}
    String dbname = this.getDatabase(el);
    String sql = "delete from "+this.getTable()+" where "+fieldName+"=?";

    PreparedStatement ps = null;
    Connection conn = null;
    try{
      conn = dm.getConnection(dbname);
      ps = conn.prepareStatement(sql);
      ps.setString(1, roleid);
      ps.execute();
      conn.commit();
      return;
    }catch(SQLException e){
      e.printStackTrace();
      try{
        if(conn!=null){conn.rollback();}
      }catch(SQLException e1){
        e1.printStackTrace();
      }
      throw new ZReportException(e);
    }finally{
      if(ps!=null){
        try{ps.close();}catch(SQLException e){e.printStackTrace();}
      }
      dm.freeConnection(dbname, conn);
    }
  }
  /**
   * Removes the first role whose id equals roleid and rewrites the file using the element name
   * role, taken from Role's simple class name. Nothing is written when the file holds no roles.
   */
  @SuppressWarnings("unchecked")
  private void deleteRoleFromFile(String roleid) throws ZReportException {
    String filepath = this.getFile(el);
    XmldbManager xmldm = new XmldbManager();
    List roles = xmldm.loadAll(filepath, Role.class);

    if(roles!=null && roles.size()>0){
      Role r = null;
      Iterator it = roles.iterator();
      while(it.hasNext()){
        Role role = (Role)it.next();
        if(role.getRoleid().equals(roleid)){r = role;break;}
      }
      if(r!=null){roles.remove(r);}
      xmldm.replaceBeans(filepath, roles, Role.class.getSimpleName().toLowerCase());
    }
    return;
  }
  /**
   * Builds a column-to-value map from the configured mapping, then inserts when no row with this
   * id exists and updates the row otherwise. Returns without saving when the roleid element is
   * absent.
   */
  @SuppressWarnings("unchecked")
  private void saveRoleToDatabase(Role role) throws ZReportException {
    Element roleidEl = el.element("roleid");
    Element nameEl = el.element("name");
    Element parentidEl = el.element("parentid");

    Map valueMap = new HashMap();
    String fieldid = null;
    if(roleidEl!=null){
      fieldid = roleidEl.getName();
      Attribute atr = roleidEl.attribute("column");
      if(atr!=null){fieldid = atr.getValue();}
      if(fieldid!=null && !fieldid.trim().equals("")){
        valueMap.put(fieldid, role.getRoleid());
      }
    }
    if(fieldid==null){
      return;
    }
    //拼出要保存的字段的SQL脚本
    String fieldname = null;
    if(nameEl!=null){
      fieldname = nameEl.getName();
      Attribute atr = nameEl.attribute("column");
      if(atr!=null){fieldname = atr.getValue();}
      if(fieldname!=null && !fieldname.trim().equals("")){
        valueMap.put(fieldname, role.getName());
      }
    }
    //拼出要保存的字段的SQL脚本
    String fieldparent = null;
    if(parentidEl!=null){
      fieldparent = parentidEl.getName();
      Attribute atr = parentidEl.attribute("column");
      if(atr!=null){fieldparent = atr.getValue();}
      if(fieldparent!=null && !fieldparent.trim().equals("")){
        valueMap.put(fieldparent, role.getParentid());
      }
    }

    String fields = "(";
    String values = "(";
    String updateStr = "";
    // non-null values, bound in column order to the placeholders
    List params = new ArrayList();
    // Null values are written as the literal null instead of a placeholder, so params holds only
    // the non-null values, in the same order as the ? marks. For example, with id r1, name null
    // and parent r0, visited in that order, the insert becomes (roleid,name,parentid)
    // values(?,null,?) with params [r1, r0].
    Iterator it = valueMap.keySet().iterator();
    while(it.hasNext()){
      Object f = it.next();
      Object v = valueMap.get(f);
      fields += f;
      if(v==null){
        values += "null";
        updateStr += f+"=null";
      }else{
        values += "?";
        updateStr += f+"=?";
        params.add(v);
      }
      if(it.hasNext()){
        fields += ",";
        values += ",";
        updateStr += ",";
      }
    }
    fields += ")";
    values += ")";
    String sql_insert = "insert into "+this.getTable()+fields+" values"+values;
    String sql_update = "update "+this.getTable()+" set "+updateStr+" where "+fieldid+"=?";

    // This existence check runs on its own connection before the one below is opened, and its
    // result chooses between insert and update.
    Role g = loadRoleFromDatabase(role.getRoleid());

    String dbname = this.getDatabase(el);
    Connection conn = null;
    PreparedStatement ps = null;
    try{
      conn = dm.getConnection(dbname);
      if(g==null){
        ps = conn.prepareStatement(sql_insert);
      }else{
        ps = conn.prepareStatement(sql_update);
        // The update's id placeholder comes after all the set placeholders. With params [r1, r0]
        // it binds at index 3.
        ps.setString(params.size()+1, role.getRoleid());
      }
      for(int i=0;i<params.size();i++){
        // Every value is bound as a string through toString, whatever its type.
        ps.setString(i+1, params.get(i).toString());
      }
      ps.execute();
      conn.commit();
      return;
    }catch(SQLException e){
      e.printStackTrace();
      try{
        if(conn!=null){conn.rollback();}
      }catch(SQLException e1){
        e1.printStackTrace();
      }
      throw new ZReportException(e);
    }finally{
      if(ps!=null){
        try{ps.close();}catch(SQLException e){e.printStackTrace();}
      }
      dm.freeConnection(dbname, conn);
    }
  }
  /**
   * Copies the given role's properties onto the stored role with the same id, or appends the role
   * when no id matches, then rewrites the whole file. If copyProperties fails, the error is only
   * printed and the file is still written.
   */
  @SuppressWarnings("unchecked")
  private void saveRoleToFile(Role role) throws ZReportException {
    XmldbManager xmldm = new XmldbManager();
    List list = xmldm.loadAll(this.getFile(el), Role.class);
    Role r = null;
    if(list!=null && list.size()>0){
      Iterator it = list.iterator();
      while(it.hasNext()){
        Role rold = (Role)it.next();
        if(rold.getRoleid().equals(role.getRoleid())){
          r = rold;
          break;
        }
      }
    }
    if(r==null){
      list.add(role);
    }else{
      try {
        BeanUtils.copyProperties(r, role);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    xmldm.replaceBeans(this.getFile(el), list, Role.class.getSimpleName().toLowerCase());
  }
  /**
   * Deleting an id that is not present changes nothing in either store.
   */
  public void deleteRole(String roleid) throws ZReportException {
    if(this.isDatabase(el)){
      deleteRoleFromDatabase(roleid);
    }else{
      deleteRoleFromFile(roleid);
    }
    return;
  }
  /**
   * Insert-or-update keyed by roleid, in whichever store isDatabase selects.
   */
  public void saveRole(Role role) throws ZReportException {
    if(this.isDatabase(el)){
      saveRoleToDatabase(role);
    }else{
      saveRoleToFile(role);
    }
    return;
  }

}
