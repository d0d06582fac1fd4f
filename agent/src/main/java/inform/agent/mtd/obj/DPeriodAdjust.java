/*
 * Loads and stores a non-visual component holding two period dates, beginDate and endDate. Each
 * date sits under a marker tag, 1 for the beginning and 2 for the end, followed by a raw 202
 * record. storeTaggedContent writes that layout and loadTaggedContent reads it back, passing any
 * other tag to the base class until tag 0.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Базовый класс для всех компонентов-периодов
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPeriodAdjust extends NonVisualComponent
{
	/**
	 * Конструктор
	 * @param id Идентификатор
	 * @param options Опции
	 */
	public DPeriodAdjust(int id, int options)
	{
		super(8, id, options);
	}

	protected final DPropertyPeriodDate beginDate = new DPropertyPeriodDate(this, "beginDate");
	protected final DPropertyPeriodDate endDate = new DPropertyPeriodDate(this, "endDate");

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		int tag;
		while ((tag = in.getNextTag()) != 0)
		{
			switch (tag)
			{
				case 1:
				{
					in.next();
					TaggedReader reader = new TaggedReader(in.getStream());
					beginDate.loadTaggedContent(reader);
					break;
				}
				case 2:
				{
					in.next();
					TaggedReader reader = new TaggedReader(in.getStream());
					endDate.loadTaggedContent(reader);
					break;
				}
				default:
					super.loadTag(in);
					break;
			}
		}
	}

	@Override
	public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException
	{
		header[0] = super.type.value;
		header[1] = id.value;
		header[6] = options;
		// One buffer serves both dates. It is reset after the first is copied out so the end
		// date's record does not also carry the begin date's bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter dateOut = new TaggedWriter(baos);
		beginDate.storeTaggedContentAs(202, dateOut);
		dateOut.flush();
		out.putEmpty(1);
		out.putRaw(202, baos);
		baos.reset();
		dateOut = new TaggedWriter(baos);
		endDate.storeTaggedContentAs(202, dateOut);
		dateOut.flush();
		out.putEmpty(2);
		out.putRaw(202, baos);
	}
}
