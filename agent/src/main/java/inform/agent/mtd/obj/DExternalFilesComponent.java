/*
 * Holds the settings of a non-visual component for external files and moves them to and from a
 * tagged stream. The constructor passes type value 403 with the given id and options to
 * NonVisualComponent, and each setting is a property object bound to this component.
 * loadTaggedContent reads tags until it meets 0 and hands any tag it does not own to the
 * superclass. storeTaggedContent fills the header and writes the same tag numbers in a fixed
 * order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Компонент внешних файлов
 */
public class DExternalFilesComponent extends NonVisualComponent {

  public DExternalFilesComponent(int id, int options) {
    super(403, id, options);

  }

  /**
   * Node identifier, stored under tag 40; unlike most properties here it is built with options 2
   * rather than 32770.
   */
  protected final DPropertyMetadataNode nodeId = new DPropertyMetadataNode(this, "nodeId", 2);

  /*
  Источник данных для файлового справочника
   */
  protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);

  /*
  Поле данных для файлового справочника
   */
  protected final DPropertyInt dataField = new DPropertyInt(this, "dataField", 32770);

  /*
  Поле заголовков для файлового справочника
   */
  protected final DPropertyInt captionField = new DPropertyInt(this, "captionField", 32770);

  /*
  Описание файлов
   */
  protected final DPropertyString fileDescription = new DPropertyString(this, "fileDescription", 2097154);

  /*
  Множественный выбор файлов
   */
  protected final DPropertyBool multiSelect = new DPropertyBool(this, "multiSelect", 32770);

  /**
   * Node reference, stored under tag 47, also built with options 2.
   */
  protected final DPropertyNodeRef nodeRef = new DPropertyNodeRef(this, "nodeRef", 2);

  /*
  Расширение файла
   */
  protected final DPropertyInt fileExtId = new DPropertyInt(this, "fileExtId", 32770);

  /*
  Фильтр диалога выбора
   */
  protected final DPropertyString dlgFilter = new DPropertyString(this, "dlgFilter", 2097154);

  /**
   * Read-only lock flag, stored under tag 50.
   */
  protected final DPropertyBool lockReadOnly = new DPropertyBool(this, "lockReadOnly", 32770);

  /*
  Упаковывать сохраняемый файл
   */
  protected final DPropertyBool packageSaving = new DPropertyBool(this, "packageSaving", 32770);

  /*
  Источник данных электронной подписи
   */
  protected final DPropertyInt signDatasourceId = new DPropertyInt(this, "signDatasourceId", 32770);

  /*
  Поле данных для сохранения подписи
   */
  protected final DPropertyInt signDataField = new DPropertyInt(this, "signDataField", 32770);

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    // Tag 0 ends this component's content; for each other tag the matching property reads its own
    // value from in.
    while((tag = in.getNextTag()) != 0) {
      switch(tag) {
        case 40: {
          nodeId.loadTaggedContent(in);
        }
        break;
        case 42: {
          datasourceId.loadTaggedContent(in);
        }
        break;
        case 43: {
          dataField.loadTaggedContent(in);
        }
        break;
        case 44: {
          captionField.loadTaggedContent(in);
        }
        break;
        case 45: {
          fileDescription.loadTaggedContent(in);
        }
        break;
        case 46: {
          multiSelect.loadTaggedContent(in);
        }
        break;
        case 47: {
          nodeRef.loadTaggedContent(in);
        }
        break;
        case 48: {
          fileExtId.loadTaggedContent(in);
        }
        break;
        case 49: {
          dlgFilter.loadTaggedContent(in);
        }
        break;
        case 50: {
          lockReadOnly.loadTaggedContent(in);
        }
        break;
        case 51: {
          packageSaving.loadTaggedContent(in);
        }
        break;
        case 52: {
          signDatasourceId.loadTaggedContent(in);
        }
        break;
        case 53: {
          signDataField.loadTaggedContent(in);
        }
        break;
        // Any other tag, including 41, which no property here uses, is passed to super.loadTag.
        default:
          super.loadTag(in);
      }
    }
  }

  @Override
  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
    // Slots 0, 1 and 6 of the caller's header array receive type, id and options, so the array
    // needs at least seven entries or this throws ArrayIndexOutOfBoundsException.
    header[0] = this.type.value;
    header[1] = this.id.value;
    header[6] = options;

    // Tags written here must match the cases in loadTaggedContent; for example datasourceId goes
    // out as 42 and is read back by case 42.
    nodeId.storeTaggedContentAs(40, out);
    datasourceId.storeTaggedContentAs(42, out);
    dataField.storeTaggedContentAs(43, out);
    captionField.storeTaggedContentAs(44, out);
    fileDescription.storeTaggedContentAs(45, out);
    multiSelect.storeTaggedContentAs(46, out);
    nodeRef.storeTaggedContentAs(47, out);
    fileExtId.storeTaggedContentAs(48, out);
    dlgFilter.storeTaggedContentAs(49, out);
    lockReadOnly.storeTaggedContentAs(50, out);
    packageSaving.storeTaggedContentAs(51, out);
    signDatasourceId.storeTaggedContentAs(52, out);
    signDataField.storeTaggedContentAs(53, out);
  }
}
