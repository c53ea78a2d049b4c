/*
 * Integer codes for deployment operations and targets, each paired with an array of names indexed
 * by that code. For example, operationName[UPDATE] is "update" and targetName[JMS] is "JMS".
 * Adding a code needs a name at the same index, or lookups return the wrong name or go out of
 * bounds.
 */
package zenvizo.server.system.deploy;

/**
 * Numeric codes for all the ZenviZo Deployment Manager operations.
 */
public interface DeploymentOperation {
   //  ============= Operations ====================
   int GET    = 0;
   int PUT    = 1;
   int UPDATE = 2;
   int DELETE = 3;
   int LIST   = 4;
   int GENERATE = 5;
   int SCAN   = 6;
   /**
    * Seven names, one for each operation code from 0 to 6.
    */
   String operationName[] = {
      "get", "put", "update", "delete", "list", "generate", "scan"
   };
   //  ============= Targets ====================
   int ZENVIZO_SERVER     =  0;
   int PRINCIPALS        =  1;
   int DEPLOYED_MODULES  =  2;
   int RESOURCES         =  3;
   int LICENSES          =  4;
   int JMS               =  5;
   int SCHEDULER         =  6;
   int APPLICATION       =  7;
   int RESOURCE_ADAPTER  =  8;
   int WEB_SERVICE       =  9;
   int LIBRARY           = 10;
   int CLASSES           = 11;
   int SLIBRARY          = 12;
   int SCLASSES          = 13;
   int FAILOVER          = 14;
   int PROCESS           = 15;
   /**
    * Sixteen short tags for target codes 0 to 15; for example, targetName[ZENVIZO_SERVER] is "S"
    * and targetName[FAILOVER] is "FO".
    */
   String targetName[] = {
      "S", "P", "M", "R", "L",  "JMS", "SCH", "A", "RA", "W", "LIB", "CLASS",  "SLIB", "SCLASS", "FO", "PROC"
   };
}
