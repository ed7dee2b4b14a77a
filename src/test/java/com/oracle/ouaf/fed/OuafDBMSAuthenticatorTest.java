/*
 * Runs the plugin against an in-memory H2 database whose sc_user table comes from a script, while
 * capturing standard error so that log lines can be checked. Each test first calls initialize with
 * name/value pairs, which the plugin reads through a lambda implementing getPluginProperties. It
 * then calls userExists, lookupUserGroups, lookupPassword or shutdown, and checks the results and
 * the captured log.
 */
package com.oracle.ouaf.fed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import weblogic.security.providers.authentication.CustomDBMSAuthenticatorMBean;

public class OuafDBMSAuthenticatorTest {

    /**
     * Keeps the real System.err so tearDown can restore it; otherwise later tests in the same JVM
     * would keep writing into this buffer.
     */
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an uninitialized
     * plugin.
     */
    private final OuafDBMSAuthenticator plugin = new OuafDBMSAuthenticator();
    private Connection conn;

    @Before
    public void setUp() throws SQLException {
        // Autoflush is on so that each write is already in log when assertLogged reads it.
        System.setErr(new PrintStream(log, true));
        // An unnamed in-memory H2 database belongs to this connection alone and is dropped when it
        // closes, so each test gets a fresh table; the script path is relative to the working
        // directory.
        conn = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'stubs/sc_user.sql'");
        // bob is DSBL for the disabled-user test, and weblogic is ENBL, so a false result for
        // weblogic can only come from the exclusion.
        conn.createStatement().execute("insert into sc_user values ('alice', 'ENBL'), ('bob', 'DSBL'), ('weblogic', 'ENBL')");
    }

    @After
    public void tearDown() throws SQLException {
        conn.close();
        System.setErr(stderr);
    }

    /**
     * Arguments alternate name and value, e.g. ("debug", "true") sets debug=true; an odd count
     * throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private void initialize(String... namesAndValues) {
        Properties props = new Properties();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            props.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        plugin.initialize((CustomDBMSAuthenticatorMBean) () -> props);
    }

    private void assertLogged(String... messages) {
        for (String message : messages) {
            // This is a substring match, so order does not matter and leading spaces must match;
            // the message is also the failure text.
            assertTrue(message, log.toString().contains(message));
        }
    }

    @Test
    public void initializeLogsPropertiesFoundAndInEffect() {
        initialize("userGroup", "admins", "excludeUsers", "oracle,weblogic", "debug", "true");
        assertLogged("Found plugin properties", "    userGroup = admins", "    User group: admins",
                "    Exclude users: {oracle,weblogic}", "    Debug: true");
    }

    @Test
    public void defaultsWhenNoPropertyIsSet() throws SQLException {
        initialize();
        assertLogged("No plugin properties found", "    User group: cisusers", "    Exclude users: {}", "    Debug: false");
        assertArrayEquals(new String[] { "cisusers" }, plugin.lookupUserGroups(conn, "alice"));
    }

    @Test
    public void userExistsOnlyAsEnabledOuafUser() throws SQLException {
        initialize();
        assertTrue(plugin.userExists(conn, "alice"));
        assertFalse(plugin.userExists(conn, "carol"));
    }

    @Test
    public void disabledUserDoesNotExist() throws SQLException {
        initialize();
        assertFalse(plugin.userExists(conn, "bob"));
    }

    @Test
    public void excludedUserDoesNotExistWithoutLookup() throws SQLException {
        initialize("excludeUsers", "oracle,weblogic", "debug", "true");
        assertFalse(plugin.userExists(conn, "weblogic"));
        assertLogged("Existence check skipped for user weblogic");
    }

    @Test
    public void sqlFailureLogsErrorAndUserDoesNotExist() throws SQLException {
        initialize();
        // This fresh database has no sc_user table, so the query fails, and the plugin must report
        // false rather than throw.
        try (Connection noScUser = DriverManager.getConnection("jdbc:h2:mem:")) {
            assertFalse(plugin.userExists(noScUser, "alice"));
        }
        assertLogged(" ERROR (com.oracle.ouaf.fed.OuafDBMSAuthenticator) Could not authenticate user");
    }

    @Test
    public void lookupUserGroupsGivesTheConfiguredGroup() throws SQLException {
        // Surrounding spaces are expected to be trimmed from the configured group.
        initialize("userGroup", " admins ");
        assertArrayEquals(new String[] { "admins" }, plugin.lookupUserGroups(conn, "alice"));
    }

    @Test
    public void passwordIsNullAndShutdownLogsInDebug() throws SQLException {
        initialize("debug", "true");
        assertNull(plugin.lookupPassword(conn, "alice"));
        plugin.shutdown();
        assertLogged(" DEBUG (com.oracle.ouaf.fed.OuafDBMSAuthenticator) Method: shutdown");
    }
}
