/*
 * Integer property holding a field id, always created with option 0x8000 added, whose extra
 * behaviour is a text comment naming the field. getComment resolves the field through whichever
 * source the constructor was given: a table node id, a datasource or datamodel node, or a uid of a
 * datasource in the enclosing component container. Each constructor sets exactly one of the three
 * references and leaves the others null.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

public class DPropertyField extends DPropertyInt
{
public DPropertyField(DProperty object, String name, int propOptions, DDatamodelNode datasource)
    {
    super(object, name, 0x8000 | propOptions);
    this.datasource = datasource;
    this.uid = null;
    this.tableNodeId = null;
    }
//-----------------------------------------------------------------------------

public DPropertyField(DProperty object, String name, int propOptions, DPropertyInt uid)
    {
    super(object, name, 0x8000 | propOptions);
    this.datasource = null;
    this.uid = uid;
    this.tableNodeId = null;
    }
//-----------------------------------------------------------------------------

public DPropertyField(DProperty object, String name, int propOptions, DPropertyDouble tableNodeId)
    {
    super(object, name, 0x8000 | propOptions);
    this.datasource = null;
    this.uid = null;
    this.tableNodeId = tableNodeId;
    }
//-----------------------------------------------------------------------------

@Override
protected String getComment()
    {
    // Id 0 yields a null comment; any other id yields a description, or "???" when it cannot be
    // resolved.
    if(value != 0)
        {//find the table the field id belongs to, then describe the field by its caption and ident

        double tableId = 0;
        // Sources are tried in a fixed order, and only the first that applies is used.
        if(tableNodeId != null)
            {
            tableId = tableNodeId.value;
            }
        else if(datasource instanceof DDatasource)
            {
            DDatasource ds = (DDatasource)datasource;
            tableId = ds.tableNode.value;
            }
        else if(datasource instanceof DDatamodel)
            {
            DDatamodel dm = (DDatamodel)datasource;
            // A datamodel describes the id by its matching parameter rather than a table field, as
            // "Caption [script]". With neither caption nor script name the comment is null, and
            // with no matching parameter it falls through to "???".
            for(DProperty p : dm.parameters.properties)
                {
                if(p instanceof DParameter)
                    {
                    DParameter param = (DParameter)p;
                    if(param.id.value == value)
                        {
                        String caption = param.caption.value;
                        String scriptMame = param.scriptName.value;
                        if(Strings.isVoid(caption))
                            return Strings.isVoid(scriptMame) ? null : ("[" + scriptMame + "]");

                        return Strings.isVoid(scriptMame) ? caption
                            : (caption + " [" + scriptMame + "]");
                        }
                    }
                }
            }
        else if(uid != null && uid.value != 0)
            {
            DComponentContainer c = getComponentContainer();
            if(c != null)
                {//uid == -1 refers to a parameter of the container
                if(uid.value == -1)
                    {
                    // If no parameter has this id, tableId stays 0 and the result is "???".
                    DParameter parameter = c.findParameter(value);
                    if(parameter != null)
                        {
                        String name = parameter.scriptName.value;
                        return Strings.isVoid(name) ? parameter.caption.value
                            : (parameter.caption.value + " [" + name + "]");
                        }
                    }
                else
                    {
                    // Any other nonzero uid names a datasource whose table node gives the table
                    // id.
                    DDatasource ds = c.findDatasource(uid.value);
                    if(ds != null)
                        tableId = ds.tableNode.value;
                    }
                }
            }

        if(tableId != 0)
            {
            // Caption and ident come from the table descriptor: caption Amount with ident SUM
            // gives "Amount [SUM]", or just the caption when the ident is empty.
            TableDescriptor td = TableDescriptor.getIfExists(tableId);
            if(td != null)
                {
                FieldDescriptor field = td.getFieldDescriptor(value);
                if(field != null)
                    {
                    String name = field.getIdent();
                    return Strings.isVoid(name) ? field.getCaption()
                        : (field.getCaption() + " [" + name + "]");
                    }
                }
            }
        return "???";
        }
    return null;
    }
//-----------------------------------------------------------------------------

protected DDatamodelNode datasource;
/**
 * A uid of 0 leaves the comment unresolved, and -1 selects container parameters instead of a
 * datasource.
 */
protected final DPropertyInt uid;
protected final DPropertyDouble tableNodeId;
}
