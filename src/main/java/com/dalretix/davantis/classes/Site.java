/*
 * Sugar ORM record for one site: its server id, IP address, alias and whether it is the selected
 * site. Other classes delete and recreate these rows on each site list refresh.
 */
package com.dalretix.davantis.classes;

import com.orm.SugarRecord;

import java.util.List;

public class Site extends SugarRecord<Site> {

    String site_id;
    String ip;
    String alias;
    /**
     * Set by the selection logic, which normally marks at most one site.
     */
    boolean selected;
    public Site(){
    }

    /**
     * New sites always start unselected.
     */
    public Site(String site_id, String ip, String alias){

        this.site_id = site_id;
        this.ip = ip;
        this.alias = alias;
        this.selected = false;

    }

    List<InOutPut> inputs;

    List<InOutPut> relays;


    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<InOutPut> getInputs() {
        return inputs;
    }

    public void setInputs(List<InOutPut> inputs) {
        this.inputs = inputs;
    }

    /**
     * Returns the relays list; setOutputs fills the same field.
     */
    public List<InOutPut> getOutputs() {
        return relays;
    }

    public void setOutputs(List<InOutPut> outputs) {
        this.relays = outputs;
    }


}
