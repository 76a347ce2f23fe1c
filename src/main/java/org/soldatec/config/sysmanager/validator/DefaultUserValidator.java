/*
 * Checks a login name and password by asking SysManager.login for a User, and reports success
 * whenever a User comes back.
 */
package org.soldatec.config.sysmanager.validator;

import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.User;

public class DefaultUserValidator implements IUserValidator
{

    public boolean validate(String loginname,String password)
    {
        User u=SysManager.login(loginname, password);
        if(u!=null)
        {
            return true;
        }
        return false;
    }

}
