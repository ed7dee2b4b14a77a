/*
 * Plugs into a WebLogic custom DBMS authenticator to decide which users exist and which groups
 * they belong to. initialize reads the plugin properties once into three fields, which the lookup
 * methods then read. userExists first rejects names on the excluded list, then asks the OUAF user
 * table whether an enabled row matches the external user id. Every user gets the same single
 * configured group. All logging goes to standard error with a timestamp, and debug lines appear
 * only when the debug flag is on.
 */
package com.oracle.ouaf.fed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import weblogic.management.security.ProviderMBean;
import weblogic.security.providers.authentication.CustomDBMSAuthenticatorMBean;
import weblogic.security.providers.authentication.CustomDBMSAuthenticatorPlugin;

/**
 * Custom DBMS authenticator plugin for OUAF in WebLogic.
 * 
 *         Assigns one static group membership to every user, by default
 *         "cisusers". A user exists if an enabled OUAF user with that external
 *         user id is found, unless the user is listed in the excluded users.
 *
 *         No password is looked up; {@link #lookupPassword} always returns null.
 *
 *         Provider Properties: &lt;property&gt; &lt;name&gt;debug&lt;/name&gt;
 *         &lt;value&gt;true&lt;/value&gt; &lt;/property&gt; &lt;property&gt;
 *         &lt;name&gt;excludeUsers&lt;/name&gt; &lt;value&gt;weblogic,oracle&lt;/value&gt; &lt;/property&gt;
 *         &lt;property&gt; &lt;name&gt;userGroup&lt;/name&gt; &lt;value&gt;cisusers&lt;/value&gt;
 *         &lt;/property&gt;
 */
public class OuafDBMSAuthenticator implements CustomDBMSAuthenticatorPlugin {

    /**
     * The surrounding spaces give log lines the shape "timestamp INFO (class) message".
     */
    private static final String CLASS_NAME = " (" + OuafDBMSAuthenticator.class.getName() + ") ";
    
    private static final String PROP_USER_GROUP =  "userGroup";
    private static final String PROP_EXCLUDE_USERS = "excludeUsers";
    private static final String PROP_DEBUG = "debug";
    
    private static final String DEFAULT_USER_GROUP = "cisusers";
    
    private String userGroup;  // group returned for every user
    private String[] excludedUsers; // exclude these from existence check
    private boolean debug;  // print debug messages and exception details
    
    @Override
    public void initialize(ProviderMBean mbean) {
        // debug has not been read yet here, so this line prints only if a flag from an earlier
        // initialize is still set.
        printDebug("Method: initialize");
        CustomDBMSAuthenticatorMBean cmbean = (CustomDBMSAuthenticatorMBean) mbean;
        Properties props = cmbean.getPluginProperties();
        if (!props.isEmpty()) {
            printInfo("Found plugin properties");
            for (Map.Entry<Object, Object> prop : props.entrySet()) {
                printInfo("    " + prop.getKey() + " = " + prop.getValue());
            }
        } else {
            printInfo("No plugin properties found - will use defaults");
        }
        // A blank userGroup value becomes an empty group name, because the default applies only
        // when the key is absent.
        userGroup = props.getProperty(PROP_USER_GROUP, DEFAULT_USER_GROUP).trim();
        String excludeUsers = props.getProperty(PROP_EXCLUDE_USERS, "");
        // Only the whole string is trimmed, so in "weblogic, oracle" the second entry is " oracle"
        // with its leading space.
        excludedUsers = excludeUsers.trim().split(",");
        debug = Boolean.parseBoolean(props.getProperty(PROP_DEBUG, "false").trim());
        
        // log properties in effect
        printInfo("Properties in effect");
        printInfo("    User group: " + userGroup);
        // This logs the raw property text, not the split array.
        printInfo("    Exclude users: {" + excludeUsers + "}");
        printInfo("    Debug: " + debug);
    }

    @Override
    public String lookupPassword(Connection conn, String user) throws SQLException {
        printDebug("Method: lookupPassword for " + user);
        return null;
    }

    @Override
    public String[] lookupUserGroups(Connection conn, String user) throws SQLException {
        printDebug("Method: lookupUserGroups for " + user);
        // The user is not checked here, and a new one-element array is built on each call.
        return new String[] { userGroup };
    }

    @Override
    public void shutdown() {
        printDebug("Method: shutdown");
    }

    @Override
    public boolean userExists(Connection conn, String user) throws SQLException {
        printDebug("Method: userExists for " + user);
        for (String skip : excludedUsers) {
            // Matching is exact and case-sensitive, and an excluded user is reported as absent
            // without any database query.
            if (skip.equals(user)) {
                printDebug("Existence check skipped for user " + user);
                return false;
            }
        }
        
        boolean exists = isOuafUser(conn, user);

        if (exists) {
            printDebug("User " + user + " found");
        } else {
            printDebug("User " + user + " not found");
        }
        
        return exists;
    }
    
    private boolean isOuafUser(Connection conn, String user) {
        PreparedStatement stmt = null;
        try {
            // The statement is prepared on the caller's connection, so ownership of that
            // connection stays with WebLogic.
            stmt = conn.prepareStatement("select 1 from sc_user where ext_user_id = ? and user_enable_flg = 'ENBL'");
            stmt.setString(1, user);
            // execute returns true when the first result is a ResultSet, and next() is true if at
            // least one row matches.
            return stmt.execute() && stmt.getResultSet().next();
        } catch (SQLException e) {
            printError("Could not authenticate user because of exception " + e.getClass().getName() + " (" + e.getMessage() + ")");
            if (debug) e.printStackTrace();
            return false;
        } finally {
            // This runs on success and on failure alike, and closing the statement also closes its
            // result set under JDBC.
            close(stmt);
        }
    }
    
    private void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                printError("Could not close SQL statement because of exception " + e.getClass() + " (" + e.getMessage() + "). Ignoring.");
                if (debug) e.printStackTrace();
            }
        }
    }
    
    private void printInfo(String message) {
        System.err.println(timestamp() + " INFO" + CLASS_NAME + message);
    }
    
    private void printError(String message) {
        System.err.println(timestamp() + " ERROR" + CLASS_NAME + message);
    }
    
    private void printDebug(String message) {
        if (debug) System.err.println(timestamp() + " DEBUG" + CLASS_NAME + message);
    }
    
    private String timestamp() {
        // A new formatter on each call avoids sharing SimpleDateFormat state across threads, and
        // it uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(new Date());
    }
}
