// Stand-in for WebLogic Server's type of the same name: only what OuafDBMSAuthenticator uses.
package weblogic.security.providers.authentication;

import java.util.Properties;

import weblogic.management.security.ProviderMBean;

public interface CustomDBMSAuthenticatorMBean extends ProviderMBean {

    Properties getPluginProperties();
}
