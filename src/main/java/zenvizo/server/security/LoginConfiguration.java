/*
 * Supplies JAAS login-module entries for the application name "zenvizo", built from the server's
 * LoginConfigEntry records. Each lookup for that name reloads the records from the running server.
 * refresh rebuilds the whole array under the object's lock before assigning it to the volatile
 * field, so readers see either the old array or the complete new one.
 */
package zenvizo.server.security;

import javax.security.auth.login.AppConfigurationEntry;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.LoginConfigEntry;

public class LoginConfiguration extends javax.security.auth.login.Configuration {
    volatile AppConfigurationEntry[] appConfigurationEntry;

    public LoginConfiguration(LoginConfigEntry[] configEntries) {
      refresh(configEntries);
    }

    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      if("zenvizo".equals(name)) {
        refresh();
        return appConfigurationEntry;
      }
      // Any other application name gets no entries.
      return null;
    }

    public void refresh() {
      LoginConfigEntry[] configEntry = Manager.getInstance().getZenvizoServer().getLoginConfigEntry();
      refresh(configEntry);
    }

    synchronized public void refresh(LoginConfigEntry[] configEntry) {
      // A null record array keeps the entries already published.
      if(configEntry == null)
          return;
      // Only auto-enabled records become entries, and the first pass counts them to size the
      // array. An unrecognised or null control flag falls back to OPTIONAL. Example: records
      // REQUIRED (enabled), SUFFICIENT (disabled) and "x" (enabled) give two entries, REQUIRED
      // then OPTIONAL.
      int n = 0;
      for(int i = 0; i < configEntry.length; i++) {
        if(configEntry[i].getAutoEnable())
          n++;
      }

      AppConfigurationEntry[] appConfigurationEntry = new AppConfigurationEntry[n];
      int j = 0;
      for(int i = 0; i < configEntry.length; i++) {
        if(configEntry[i].getAutoEnable()) {
          String flag = configEntry[i].getControlFlag();
          if("SUFFICIENT".equals(flag))
            appConfigurationEntry[j++] = new AppConfigurationEntry(configEntry[i].getLoginModuleClass(), AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, configEntry[i].getOptions());
          else if("REQUIRED".equals(flag))
            appConfigurationEntry[j++] = new AppConfigurationEntry(configEntry[i].getLoginModuleClass(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, configEntry[i].getOptions());
          else if("REQUISITE".equals(flag))
            appConfigurationEntry[j++] = new AppConfigurationEntry(configEntry[i].getLoginModuleClass(), AppConfigurationEntry.LoginModuleControlFlag.REQUISITE, configEntry[i].getOptions());
          else
            appConfigurationEntry[j++] = new AppConfigurationEntry(configEntry[i].getLoginModuleClass(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, configEntry[i].getOptions());
        }
      }
      this.appConfigurationEntry = appConfigurationEntry;
    }
}
