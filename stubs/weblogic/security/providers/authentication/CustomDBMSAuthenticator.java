// Stand-in for WebLogic Server's Custom DBMS Authenticator, the host of the plugin: it does WebLogic's
// part so that the plugin can be run here, and no more.
package weblogic.security.providers.authentication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

public class CustomDBMSAuthenticator {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: CustomDBMSAuthenticator <plugin class> <plugin .properties file> <JDBC URL> [user ...]");
            System.exit(2);
        }
        CustomDBMSAuthenticatorPlugin plugin = (CustomDBMSAuthenticatorPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            props.load(in);
        }
        plugin.initialize((CustomDBMSAuthenticatorMBean) () -> props);
        try (Connection conn = DriverManager.getConnection(args[2])) {
            for (String user : Arrays.copyOfRange(args, 3, args.length)) {
                System.out.println(user + ": exists=" + plugin.userExists(conn, user)
                        + " groups=" + Arrays.toString(plugin.lookupUserGroups(conn, user))
                        + " password=" + plugin.lookupPassword(conn, user));
            }
        }
        plugin.shutdown();
    }
}
