/*
 * Pairs a HashMap of attributes with a ForeignData, both null until assigned.
 */
package com.aspose.diagram;

import java.util.HashMap;

class ForeignDataHolder{
    HashMap attributes = null;
    ForeignData foreignData = null;

}
