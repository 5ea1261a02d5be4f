/*
 * Holds an installation's id, alias, IP address and camera list.
 */
package com.dalretix.davantis.classes;

import java.util.List;

public class Installation {

    String id;
    String alias;
    String ip;
    List<Camera> cameras;

}
