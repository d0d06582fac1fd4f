/*
 * Turns a node's text DSL into a binary image by running it as JavaScript under Rhino. The static
 * getContent and checkDslContent pick a runtime subclass from the node type, call evaluateContent
 * and optionally getContent, and always close the runtime. Subclasses evaluate through
 * evaluateRegions. It enters a Rhino context, builds a top-level scope, extracts the text between
 * region markers, evaluates it, and runs a callback while the scope is still open. Any failure
 * becomes an InformException naming the node and section. Each Task data-access and transaction
 * method overridden here throws IllegalStateException.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Database;
import inform.agent.scripts.GenericServerSideExecutable;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.Task;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public abstract class DslRuntime extends GenericServerSideExecutable implements Task
{


    /**
     * The runtime is closed in finally, so it is released even when evaluation or serialization
     * throws. evaluateContent must run before getContent, which returns what evaluation built.
     */
    public static byte[] getContent(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node, String dslContent) throws Exception
    {
        DslRuntime runtime = createRuntime(parentContext, parentTask, ssHost, node, dslContent);
        try
        {
            runtime.evaluateContent();
            return runtime.getContent();
        }
        finally
        {
            runtime.close();
        }
    }

    /**
     * Runs evaluation only, so DSL errors surface as exceptions and no result is produced.
     */
    public static void checkDslContent(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node, String dslContent) throws Exception
    {
        DslRuntime runtime = createRuntime(parentContext, parentTask, ssHost, node, dslContent);
        try
        {
            runtime.evaluateContent();
        }
        finally
        {
            runtime.close();
        }
    }

    /**
     * Only node type 11 has a runtime, DslRuntimeForm. Any other type raises an InformException
     * whose detail holds the node name and the type title looked up in DItem's tables. Null text
     * is reported first through MtdEngine.throwDetailError with the node id.
     */
    protected static DslRuntime createRuntime(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node, String dslContent)
    {
        if (dslContent == null)
            MtdEngine.throwDetailError("Узел не содержит текстовое представление", node.getId());
        DslRuntime runtime;
        switch (node.getType())
        {
            case 11:
                runtime = new DslRuntimeForm(parentContext, parentTask, ssHost, node, dslContent);
                break;
            default:
                StringBuilder detail = new StringBuilder();
                MtdEngine.appendNodeNameForLog(detail, node.getId());
                detail.append("\nТип узла ").append(DPropertyEnum.mapValue(node.getType(), DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES));
                throw new InformException("DSL не поддерживается для данного типа узла")
                        .detail(detail.toString());
        }
        return runtime;
    }

    /**
     * Finds the text between "//#region name\n" and the next "\n//#endregion name\n". An opening
     * marker counts only at the very start or right after a newline. Example: for "//#region
     * a\nX\n//#endregion a\n" the opening marker sits at 0 and is 12 characters long, so the body
     * starts at 12. The closing marker is found at 13, giving {12, 13}, which selects "X" without
     * its trailing newline. Returns null when either marker is missing.
     */
    private static int[] getRegionOffsets(String mergedDsl, String section)
    {
        String region = "//#region " + section + "\n";
        int beginOffset;
        if (mergedDsl.startsWith(region))
            beginOffset = 0;
        else
        {
            region = "\n//#region " + section + "\n";
            beginOffset = mergedDsl.indexOf(region);
            if (beginOffset < 0)
                return null;
        }
        beginOffset += region.length();
        region = "\n//#endregion " + section + "\n";
        // Searching from beginOffset stops an end marker that comes before the region from being
        // matched.
        int endOffset = mergedDsl.indexOf(region, beginOffset);
        if (endOffset < 0)
            return null;
        return new int[]
        {
            beginOffset, endOffset
        };
    }

    /**
     * Извлекает из DSL-текста регионы, отделённые комментариями
     *
     * @param mergedDsl Весь объединённый DSL
     * @param beginSection Наименование первой секции
     * @param endSection Наименование последней секции
     * @param offset Сведения о положении регионов в объединённом DSL
     * @return DSL с заданными регионами
     */
    protected static String extractRegions(String mergedDsl, String beginSection, String endSection, int[] offset)
    {
        int[] begin = getRegionOffsets(mergedDsl, beginSection);
        if (begin == null)
            return null;
        int[] end = getRegionOffsets(mergedDsl, endSection);
        if (end == null)
            return null;
        // Taking the smaller start and the larger end makes the result span both sections and
        // everything between them, whichever section comes first. Example: with {12, 13} and {40,
        // 50} the substring is 12..50 and offset[0] becomes 12. Only offset[0] is written.
        int beginOffset = Math.min(begin[0], end[0]);
        int endOffset = Math.max(begin[1], end[1]);
        offset[0] = beginOffset;
        return mergedDsl.substring(beginOffset, endOffset);
    }

    /**
     * Passes the constant 10 and the node id to the base constructor. dslTitle, built from
     * node.toLogString(), later names the evaluated source in Rhino.
     */
    protected DslRuntime(SSContext parentContext, Task parentTask, ServerSideHost ssHost, BasicNode node, String dslContent)
    {
        super(parentContext, 10, node.getId(), ssHost, parentTask);
        this.dslContent = dslContent;
        this.node = node;
        this.dslTitle = node.toLogString();
    }

    /**
     * Обрабатывает исходный текстовый DSL-контент, формирует все необходимые
     * данные
     */
    abstract protected void evaluateContent() throws Exception;

    /**
     * Получает результат обработки исходного текстового DSL-контента в
     * бинарном виде: сериализованные данные редактируемого объекта
     *
     * @return Бинарный образ редактируемого объекта
     */
    abstract protected byte[] getContent() throws Exception;

    /**
     * Reads the context field, so it must run after enterContext has set it, as evaluateRegions
     * does.
     */
    protected void createTopLevelScope()
    {
        topLevelScope = ScriptableRequest.createTopLevelScopeForDsl(context, this, ssHost);
    }

    /**
     * Only drops the references. Leaving the Rhino context is done by Context.exit in
     * evaluateRegions, just before this call.
     */
    protected void closeTopLevelScope()
    {
        context = null;
        topLevelScope = null;
    }

    /**
     * Получает JavaScript-объект, созданный в текущей области видимости
     */
    protected Object getJavaScriptObject(String name)
    {
        Object obj;
        // has is asked with a null start object and get with the scope itself; an absent name
        // yields null. This works only while the scope exists, that is, inside a RegionsEvaluated
        // callback. Otherwise topLevelScope is null and the call throws NullPointerException.
        if (topLevelScope.has(name, null))
        {
            obj = topLevelScope.get(name, topLevelScope);
        }
        else
        {
            obj = null;
        }
        return obj;
    }

    /**
     * Called after the region text has been evaluated but before the context is exited and the
     * scope dropped, so it is the place to read script objects.
     */
    @FunctionalInterface
    protected interface RegionsEvaluated
    {

        void evaluated() throws Exception;
    }

    protected void evaluateRegions(String beginSection, String beginTitle, String endSection, RegionsEvaluated callback) throws Exception
    {
        // Entering the context here is paired with Context.exit in finally, which runs on every
        // path.
        this.context = Core.asmoJsContextFactory.enterContext();
        try
        {
            createTopLevelScope();
            // extractRegions returns null when a marker is missing. Only text that passes the
            // Strings.isVoid check is evaluated, but the callback runs either way.
            String dsl = extractRegions(dslContent, beginSection, endSection, offsets);
            if (!Strings.isVoid(dsl))
                context.evaluateString(topLevelScope, dsl, dslTitle + " - region " + beginSection, 1, null);
            callback.evaluated();
        }
        catch (RhinoException e)
        {
            // If Rhino wraps a non-Rhino exception, that exception's message is shown; otherwise
            // Rhino's own details are used. The message also carries the section title, line and
            // column.
            Throwable cause = e.getCause();
            String text = (cause == null || (cause instanceof RhinoException)
                    ? e.details()
                    : cause.getMessage());
            String errorText = Strings.isVoid(text)
                    ? ""
                    : (":\n" + text);
            throw new InformException("Ошибка в текстовом представлении " + DPropertyEnum
                    .mapValue(node.getType(), DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE) + " \"" + node.getName() + "\" ("
                    + beginTitle + ", " + e.lineNumber() + " : " + e.columnNumber() + ")" + errorText, e);
        }
        catch (Throwable e)
        {
            String text = e.getMessage();
            String errorText = Strings.isVoid(text)
                    ? ""
                    : ":\n" + text;
            throw new InformException("Ошибка в текстовом представлении " + DPropertyEnum
                    .mapValue(node.getType(), DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE) + " \"" + node.getName() + "\" "
                    + "(секция " + beginTitle + ")" + errorText, e);
        }
        finally
        {
            Context.exit();
            closeTopLevelScope();
        }
    }

    /**
     * Transactions, saving, datasources, statements, databases, parameters, constants, profiles
     * and component lists are unavailable during DSL evaluation. Each of these overrides throws
     * IllegalStateException.
     */
    @Override
    public void commitTransaction()
    {
        throw new IllegalStateException();
    }

    @Override
    public void startTransaction()
    {
        throw new IllegalStateException();
    }

    @Override
    public void rollbackTransaction()
    {
        throw new IllegalStateException();
    }

    @Override
    public void save() throws Exception
    {
        throw new IllegalStateException();
    }

    @Override
    public Object createDatasource(double tableId, double searchId)
    {
        throw new IllegalStateException();
    }

    @Override
    public Scriptable createSqlStatement(double connectionID)
    {
        throw new IllegalStateException();
    }

    @Override
    public Scriptable createCallableStatement(double connectionID)
    {
        throw new IllegalStateException();
    }

    @Override
    public AbstractConnectionManager getDBManager()
    {
        throw new IllegalStateException();
    }

    @Override
    public Database getDatabase(double dbId)
    {
        throw new IllegalStateException();
    }

    @Override
    public ParametersList getParameters()
    {
        throw new IllegalStateException();
    }

    @Override
    public Constants getConstants()
    {
        throw new IllegalStateException();
    }

    @Override
    public byte[] getConstantsContent()
    {
        throw new IllegalStateException();
    }

    @Override
    public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey)
    {
        throw new IllegalStateException();
    }

    @Override
    public void setDatasourceProfile()
    {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDatasourceProfile()
    {
        throw new IllegalStateException();
    }

    @Override
    public DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId)
    {
        throw new IllegalStateException();
    }

    @Override
    public DirectoryProfile addDirectory(double nodeId, double moduleId)
    {
        throw new IllegalStateException();
    }

    @Override
    public String getProfile()
    {
        throw new IllegalStateException();
    }

    @Override
    public ComponentList getComponents()
    {
        throw new IllegalStateException();
    }

    protected final String dslContent;
    protected final BasicNode node;
    protected final String dslTitle;
    /**
     * Non-null only between enterContext and the finally block of evaluateRegions.
     */
    protected Context context = null;
    /**
     * Has the same lifetime as context, and getJavaScriptObject depends on it being set.
     */
    protected Scriptable topLevelScope = null;

    /**
     * Сведения о текущем положении регионов в объединённом DSL.
     * <br><ul>
     * <li>offset[0] - смещение первого региона</li>
     * </ul>
     */
    protected final int[] offsets = new int[]
    {
        -1, -1
    };
}
