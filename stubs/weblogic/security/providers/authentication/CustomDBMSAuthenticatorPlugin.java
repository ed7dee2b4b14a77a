// Stand-in for WebLogic Server's type of the same name: only what OuafDBMSAuthenticator uses.
package weblogic.security.providers.authentication;

import java.sql.Connection;
import java.sql.SQLException;

import weblogic.management.security.ProviderMBean;

public interface CustomDBMSAuthenticatorPlugin {

    void initialize(ProviderMBean mbean);

    String lookupPassword(Connection conn, String user) throws SQLException;

    String[] lookupUserGroups(Connection conn, String user) throws SQLException;

    boolean userExists(Connection conn, String user) throws SQLException;

    void shutdown();
}
