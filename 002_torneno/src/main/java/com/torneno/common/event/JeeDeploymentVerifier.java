package com.torneno.common.event;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Class to verify that the message driven beans are not deploying before all other beans
 */
public final class JeeDeploymentVerifier {

    private final static Logger LOG = Logger.getLogger(JeeDeploymentVerifier.class);

    /**
     * The highest ordered module type notified so far is the reference for every later check, and it
     * is never reset.
     */
    private static JeeModuleType currentModuleType = null;
    /**
     * This set is concurrent so isDeployed can read it without taking the class lock.
     */
    private static  Set<String> deployed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public enum JeeModuleType {
        RA(1, "Resource Adapter"),
        WEB(2, "Web"),
        MDB(3, "Message Driven Bean");

        private final int deploymentOrder;
        private final String displayName;

        JeeModuleType(int deploymentOrder, String displayName){
            this.deploymentOrder = deploymentOrder; //This is used to verify that an MDB is not deployed before the RA/Web beans
            this.displayName = displayName;
        }

        int getDeploymentOrder(){ return deploymentOrder; }

        @Override
        public String toString(){ return displayName; }
    }

    public static boolean isDeployed(String moduleDisplayName){
        return deployed.contains(moduleDisplayName);
    }

    public static synchronized void notifyModuleDeployment(JeeModuleType moduleType, String moduleDisplayName){
        if(currentModuleType==null || currentModuleType.getDeploymentOrder() < moduleType.getDeploymentOrder()){
            currentModuleType = moduleType;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%1$s is being deployed (%2$s)", moduleDisplayName, moduleType));
        }

        // An error is logged only for a type that orders before the highest one seen so far. For example, WEB
        // (2) first and then RA (1) logs one. The module is still recorded.
        if (currentModuleType.getDeploymentOrder() > moduleType.getDeploymentOrder())  {
            // %1$s is the highest type seen so far, %2$s is the incoming type and %3$s is the module name.
            LOG.error(String.format("The JEE modules are deploying in an unexpected order. The %3$s module of type %2$s is deploying out of order. %2$s modules should be deployed before %1$s modules", currentModuleType, moduleType, moduleDisplayName));
        }

        deployed.add(moduleDisplayName);
    }

}
