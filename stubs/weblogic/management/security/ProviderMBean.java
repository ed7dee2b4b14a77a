// Stand-in for WebLogic Server's type of the same name: only what OuafDBMSAuthenticator uses.
package weblogic.management.security;

public interface ProviderMBean {
}
