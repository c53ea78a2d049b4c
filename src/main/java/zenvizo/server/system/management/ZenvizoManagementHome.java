package zenvizo.server.system.management;

import javax.management.j2ee.ManagementHome;

/**
 * Home interface for ZenvizoManagement beans; it adds nothing to the standard ManagementHome.
 */
public interface ZenvizoManagementHome extends ManagementHome {

}
