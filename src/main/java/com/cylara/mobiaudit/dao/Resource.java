/*
 * Holds one server resource for a profile's surveys: the server's descriptive fields plus the
 * device's own state, which is the local filename, the raw dataset columns, the filtering flag and
 * three modification times. When a sync brings a fresh description, update copies the server's
 * fields into the stored object while the device-side fields stay. Comparing the stored times with
 * new ones can then tell whether data, security or schema changed.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A file or dataset the server offers a profile's surveys. A dataset of node type
 * AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F is a raw dataset kept in the profile's database; the
 * others are files, kept under filename.
 */
public class Resource {
    private String guid;
    private String name;
    private String contentType;
    private String nodeTypeGUID;
    private String originalFilename;
    private String lastModified;
    private String filename;
    private Date lastDateTimeRawDataSetDataIsModified;
    private Date lastDateTimeRawDataSetSecurityIsModified;
    private Date lastDateTimeSchemaIsModified;
    private boolean hasFiltering;
    /**
     * Column layout of a raw dataset; it is null until setColumns is called, and getColumns
     * returns this same list, so changes made through it change the resource.
     */
    private ArrayList<RawDataSetColumn> columns;

    public String getGuid() { return guid; }
    public String getName() { return name; }
    public String getContentType() { return contentType; }
    public String getNodeTypeGUID() { return nodeTypeGUID; }
    public String getOriginalFilename() { return originalFilename; }
    public String getLastModified() { return lastModified; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public Date getLastDateTimeRawDataSetDataIsModified() { return lastDateTimeRawDataSetDataIsModified; }
    public void setLastDateTimeRawDataSetDataIsModified(Date d) { lastDateTimeRawDataSetDataIsModified = d; }
    public Date getLastDateTimeRawDataSetSecurityIsModified() { return lastDateTimeRawDataSetSecurityIsModified; }
    public void setLastDateTimeRawDataSetSecurityIsModified(Date d) { lastDateTimeRawDataSetSecurityIsModified = d; }
    public Date getLastDateTimeSchemaIsModified() { return lastDateTimeSchemaIsModified; }
    public void setLastDateTimeSchemaIsModified(Date d) { lastDateTimeSchemaIsModified = d; }
    public boolean isHasFiltering() { return hasFiltering; }
    public void setHasFiltering(boolean f) { hasFiltering = f; }
    public List<RawDataSetColumn> getColumns() { return columns; }
    public void setColumns(ArrayList<RawDataSetColumn> columns) { this.columns = columns; }

    /** Takes the server's description of this resource, keeping the local file and columns. */
    public void update(Resource server) {
        name = server.name;
        contentType = server.contentType;
        nodeTypeGUID = server.nodeTypeGUID;
        originalFilename = server.originalFilename;
        lastModified = server.lastModified;
        // The three dates move together, and only when the server sends a data date. If it sends a
        // data date but no schema date, the schema date becomes null; if it sends no data date,
        // all three keep their local values.
        if (server.lastDateTimeRawDataSetDataIsModified != null) {
            lastDateTimeRawDataSetDataIsModified = server.lastDateTimeRawDataSetDataIsModified;
            lastDateTimeRawDataSetSecurityIsModified = server.lastDateTimeRawDataSetSecurityIsModified;
            lastDateTimeSchemaIsModified = server.lastDateTimeSchemaIsModified;
        }
    }
}
