/*
 * Holds the list-level view of a Profile: id, instrument identifier and type, firmware, creation
 * and update dates and name, with no structures, firmware string, creator or on-instrument flag.
 * The Profile constructor fills it by copying references, clone copies it with its own FwInfo, and
 * equals compares only _id, so a summary never equals a Profile.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Date;

public class ProfileSummary extends Entity {
    private byte[] idInstrument;
    private Instrument instrument;
    private FwInfo fwInfo;
    private Date creationDate;
    private Date updateDate;
    private String name;

    public ProfileSummary() {
        idInstrument = new byte[]{0,0,0,0,0,0};
        instrument = Instrument.GENERIC;
        fwInfo = null;
        creationDate = null;
        updateDate = null;
        name = "";
    }

    /**
     * Copies references, so the id byte array, FwInfo and Date objects are the same objects the
     * profile holds and changes to them show through both.
     */
    public ProfileSummary(Profile profile) {
        this._id = profile.get_id();

        this.idInstrument = profile.getIdInstrument();

        this.instrument = profile.getInstrument();

        this.fwInfo = profile.getFwInfo();

        this.creationDate = profile.getCreationDate();

        this.updateDate = profile.getUpdateDate();

        this.name = profile.getName();
    }

    /**
     * Only FwInfo is copied into a new object; the id array and dates stay shared with the
     * original.
     */
    @Override public ProfileSummary clone() {
        ProfileSummary ret = new ProfileSummary();

        ret._id = this._id;

        ret.idInstrument = this.idInstrument;

        ret.instrument = this.instrument;

        if(this.fwInfo != null) {
            ret.fwInfo = this.fwInfo.clone();
        } else {
            ret.fwInfo = null;
        }

        ret.creationDate = this.creationDate;

        ret.updateDate = this.updateDate;

        ret.name = this.name;

        return ret;
    }

    public byte[] getIdInstrument() {
        return idInstrument;
    }

    public void setIdInstrument(byte[] idInstrument) {
        this.idInstrument = idInstrument;
    }

    /**
     * Hex form of idInstrument; setIdInstrumentAsString parses it back.
     */
    public String getIdInstrumentAsString() {
        return HexUtil.byteArrayToHexString(idInstrument, false);
    }

    public void setIdInstrumentAsString(String idInstrument) {
        this.idInstrument = HexUtil.hexStringToByteArray(idInstrument);
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Throws for a name that is not an Instrument constant and for null.
     */
    public void setInstrumentAsString(String instrument) {
        this.instrument = Instrument.valueOf(instrument);
    }

    public String getInstrumentAsString() {
        return instrument.toString();
    }

    public FwInfo getFwInfo() {
        return fwInfo;
    }

    /**
     * Unlike Profile.setFwInfo, null is accepted here because no mnemonic is derived.
     */
    public void setFwInfo(final FwInfo fwInfo) {
        this.fwInfo = fwInfo;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof ProfileSummary)) return false;

        ProfileSummary other = (ProfileSummary) obj;

        // equal if id is same!
        return equalsWithNulls(this._id, other._id);
    }
}
