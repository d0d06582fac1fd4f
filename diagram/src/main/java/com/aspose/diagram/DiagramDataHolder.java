/*
 * Holds two stores that are created empty and returned by reference, so callers fill them in
 * place; accept hands the holder itself to the visitor.
 */
package com.aspose.diagram;

class DiagramDataHolder {
	private StyleSheet2 dataStore = new StyleSheet2();
	private ResourceList viewStore = new ResourceList();

	public StyleSheet2 getDataStore() {
		return dataStore;
	}

	public ResourceList getViewStore() {
		return viewStore;
	}

	public void accept(ElementVisitor elementVisitor) throws Exception {
		elementVisitor.visit(this);
	}
}
