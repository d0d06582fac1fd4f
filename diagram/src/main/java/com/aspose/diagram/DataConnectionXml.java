/*
 * Maps a DataConnection to and from its XML element. readAttributes copies each attribute into the
 * connection, and writeAttributes emits the same six attributes. save writes an element around
 * those attributes only when the node is not empty.
 */
package com.aspose.diagram;

class DataConnectionXml extends XmlElementBase{
    private com.aspose.diagram.DataConnection connection;

    public DataConnectionXml(com.aspose.diagram.DataConnection connection,
            XmlContext context) throws Exception{
        super(connection.getElement(), context);
        this.connection = connection;
    }

    @Override
    protected void readAttributes(){
        // Each read passes the connection's current value as its default, so an attribute missing
        // from the element leaves that property unchanged.
        connection.setID(getXmlHelperR().readUIntAttribute("ID", connection.getID()));
        connection.setFileName(getXmlHelperR().readAttribute("FileName",
                connection.getFileName()));
        connection.setConnectionString(getXmlHelperR().readAttribute("ConnectionString",
                connection.getConnectionString()));
        connection.setCommand(getXmlHelperR().readAttribute("Command",
                connection.getCommand()));
        connection.setTimeout(getXmlHelperR().readIntAttribute("Timeout",
                connection.getTimeout()));
        connection.setAlwaysUseConnectionFile(getXmlHelperR().readBoolAttribute(
                "AlwaysUseConnectionFile", connection.getAlwaysUseConnectionFile()));
    }

    @Override
    protected void writeAttributes() throws Exception{
        getXmlHelperW().writeUIntAttribute("ID", connection.getID());
        // FileName alone is written through writeAttributeWithDefault with a null default, while
        // the other five use the plain writers.
        getXmlHelperW().writeAttributeWithDefault("FileName", connection.getFileName(), null);
        getXmlHelperW().writeAttribute("ConnectionString", connection.getConnectionString());
        getXmlHelperW().writeAttribute("Command", connection.getCommand());
        getXmlHelperW().writeIntAttribute("Timeout", connection.getTimeout());
        getXmlHelperW().writeBoolAttribute("AlwaysUseConnectionFile",
                connection.getAlwaysUseConnectionFile());
    }

    @Override
    public void save() throws Exception{
        // An empty node produces no output at all, not even an empty element.
        if (!getNode().isEmpty()){
            // Attributes belong to the start tag opened here, so writeAttributes must run after
            // openElement and before writeEndElement.
            getXmlHelperW().openElement(getNode().getName(), 1);
            writeAttributes();
            getXmlHelperW().writeEndElement();
        }
    }

}
