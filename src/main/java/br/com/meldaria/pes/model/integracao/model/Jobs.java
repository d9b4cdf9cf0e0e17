/*
 * Stores one job opening as plain fields, all filled through setters and mostly read through
 * getters. roleId and roleName have setters but no getters, so values written to them cannot be
 * read back through this class. The two Date fields keep the very reference they were given, and
 * the getters return that same reference, so a caller that changes a Date changes it here too.
 */
package br.com.meldaria.pes.model.integracao.model;

import java.util.Date;

/**
 * One job opening read from a recruiting partner's "jobs" import.
 */
public class Jobs {
    /**
     * A primitive, so an opening whose id was never set reads 0.
     */
    private int id;
    private String name;
    private String status;
    private String publicationType;
    /**
     * numVacancies and departmentId are ints, so their unset value is 0 and not null.
     */
    private int numVacancies;
    private int departmentId;
    private String departmentName;
    /**
     * Write-only here: no getter returns roleId or roleName.
     */
    private int roleId;
    private String roleName;
    /**
     * Assigned and returned without copying, so this object shares the Date with its caller.
     */
    private Date updatedAt;
    private Date createdAt;
    /**
     * Stored exactly as given, with no check on its format.
     */
    private String partnerCode;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }

    public void setNumVacancies(int numVacancies) {
        this.numVacancies = numVacancies;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getPublicationType() {
        return publicationType;
    }

    public int getNumVacancies() {
        return numVacancies;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getPartnerCode() {
        return partnerCode;
    }
}
