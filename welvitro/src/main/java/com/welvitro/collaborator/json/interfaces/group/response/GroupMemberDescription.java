/*
 * Describes one group member by guid, name and a TYPE with three constants. The fields are set
 * separately, so a reader cannot assume all three are present.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

public class GroupMemberDescription {
    public enum TYPE { USER, GROUP, ADMIN }

    private String guid;
    private String name;
    private TYPE type;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }
}
