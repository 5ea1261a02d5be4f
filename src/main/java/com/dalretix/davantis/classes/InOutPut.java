package com.dalretix.davantis.classes;

import com.orm.SugarRecord;

/**
 * Sugar ORM record for one input (type 0) or relay (type 1) of a site. From the API, id is the
 * input's or relay's own id; the cached row keeps it in id_inout.
 */
public class InOutPut extends SugarRecord<InOutPut> {

    long site_id;
    Long id_inout;
    int type;
    String alias;
    boolean status;

    public InOutPut() {
    }

    public void setSite_id(long site_id) {
        this.site_id = site_id;
    }

    public Long getId_inout() {
        return id_inout;
    }

    public void setId_inout(Long id_inout) {
        this.id_inout = id_inout;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
