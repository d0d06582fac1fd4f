/*
 * Stores a non-visual component that points at another node, together with a description and lists
 * of synchronized parameters and data sources. Tags 1 and 2 map to nodeId and
 * nodeLauncherDescription. Tag 3 holds a nested stream in which entry 1 feeds the data-source list
 * and entry 2 the parameter list. Unknown top-level tags go to the base component.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DNodeLauncherComponent extends NonVisualComponent {
	
	public DNodeLauncherComponent(int id, int options) {
		// Passes 601 as the first argument of NonVisualComponent, followed by the id and the
		// options.
		super(601, id, options);
	}
	
	@Override
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException {
		getHeader(header);
		nodeId.storeTaggedContentAs(1,out);
		nodeLauncherDescription.storeTaggedContentAs(2,out);
		
		// Each list is written under tag 3 only when it has entries.
		if (!paramsSync.isEmpty() ) {
			paramsSync.storeTaggedContentAsNonEmptyStream(3, out);
		}
		if (!datasourceSync.isEmpty()) {
			datasourceSync.storeTaggedContentAsNonEmptyStream(3, out);
		}
		

		// The base component's content is written after this class's own tags.
		super.storeTaggedContent(header, out);
	}
	
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int t;
		for (; (t = in.getNextTag()) != 0; )
			switch (t) {
				case 1:
					nodeId.loadTaggedContent(in);
					break;
				case 2:
					nodeLauncherDescription.loadTaggedContent(in);
					break;
				case 3: 
					// synchronized bounded parameter and synchronized bounded datasource
					TaggedReader subStream = in.getSubStreamReader();
					int t2;
					// Each entry in the tag 3 sub-stream opens its own nested reader for the
					// target list; sub-tags other than 1 and 2 have no handler.
					while (subStream.next()){
						t2 = subStream.getCurrentTag();
						if (t2 == 1) {
							// synchronized bounded datasource
							datasourceSync.loadTaggedContent(subStream.getSubStreamReader());
						} else if (t2 == 2) {
							// synchronized bounded parameter 
							paramsSync.loadTaggedContent(subStream.getSubStreamReader());
						}
					}
					break;
				default:
					super.loadTag(in);
			}
	}
	
	protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId",2); // 1 id of node, which connected to node launcher
	protected final DPropertyString nodeLauncherDescription = new DPropertyString(this, "nodeLauncherDescription",2); // 2 path to node's model, which connected to current node launcher
	protected final DParameterSyncList paramsSync = new DParameterSyncList(this,"paramsSync"); // 3_, 2 parameter synchronized bounded
	protected final DDatasourceSyncList datasourceSync = new DDatasourceSyncList(this,"datasourceSync"); // 3_, 1 datasource synchronized bounded
}
