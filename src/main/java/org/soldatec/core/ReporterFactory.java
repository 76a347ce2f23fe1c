/*
 * Pools reporter instances per name so that finished reporters can be reused instead of rebuilt.
 * getReporter hands out an idle instance or builds a new one, and records it as busy under that
 * name; freeReporter moves it back to the idle list. Both static maps are shared by all callers.
 */
package org.soldatec.core;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.soldatec.config.reporters.ReporterInfo;
import org.soldatec.config.reporters.ReporterInfoManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class ReporterFactory {
    /**
     * Cap on idle instances kept per name; with 5 already idle, a sixth freed reporter is dropped
     * from both lists.
     */
    private static int minFree = 5;
    private static Map<String, Vector<IReporter>> reportersBusy = new Hashtable<String, Vector<IReporter>>();
    private static Map<String, Vector<IReporter>> reportersFree = new Hashtable<String, Vector<IReporter>>();

    /**
     * Expects getReporter to have run for this name first, since only it creates the two vectors.
     */
    public static void freeReporter(String name, IReporter r) {
        Vector<IReporter> rs_free = reportersFree.get(name);
        Vector<IReporter> rs_busy = reportersBusy.get(name);
        // keep at most minFree idle reporters per name
        if (rs_free.size() < minFree)
            rs_free.add(r);
        // Runs even when the idle list is full, so the reporter is then held by neither list.
        rs_busy.remove(r);
    }

    public static IReporter getReporter(String reporter) throws ZReportException {
        IReporter rep = null;

        Vector<IReporter> rs_free = reportersFree.get(reporter);
        Vector<IReporter> rs_busy = reportersBusy.get(reporter);
        if (rs_free == null) {
            rs_free = new Vector<IReporter>();
            reportersFree.put(reporter, rs_free);
        }

        if (rs_busy == null) {
            rs_busy = new Vector<IReporter>();
            reportersBusy.put(reporter, rs_busy);
        }
        synchronized (rs_free) {
            if (rs_free.size() > 0) {

                // Takes the oldest idle instance, since freed reporters are appended at the end.
                rep = (IReporter) rs_free.remove(0);
                rs_busy.add(rep);

                return rep;
            }
        }

        try {
            // without a registered reporter info, the name is taken as the class name of a reporter
            ReporterInfo repInfo = ReporterInfoManager.loadReporterInfo(reporter);
            if (repInfo == null) {
                // The class is loaded through this class's loader without being initialised, and
                // asSubclass rejects types that are not IReporter.
                rep = Class.forName(reporter, false, ReporterFactory.class.getClassLoader()).asSubclass(IReporter.class).newInstance();
                rep.setReporterInfo(repInfo);
            }
            else {
                rep = (IReporter) (Class.forName(repInfo.getClassName()).newInstance());
                rep.setReporterInfo(repInfo);
            }
            if (rep != null) {
                rep.setBuildTime(System.currentTimeMillis());
                rs_busy.add(rep);
            }

        }
        catch (ZReportException e) {
            LogHelper.log(e);
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Null when any caught exception occurred, as nothing was built.
        return rep;

    }

}
