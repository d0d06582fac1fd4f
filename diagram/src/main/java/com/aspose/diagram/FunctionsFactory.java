/*
 * Turns a function code taken from a formula token, or a function name, into an ExpressionItem.
 * Stream callers use createFunc or createOptArgs, which read the code at a fixed distance past the
 * token's first byte and then hand the unchanged token offset to createFunction. Its switch picks
 * a builder, and that builder either passes stream and offset to a constructor or ignores them.
 * Name callers use createFuncOptArgs, which resolves the name through the per-instance map and
 * calls the matching no-argument builder. Unknown codes and names come back as null. A run of
 * codes goes to static methods of FunctionsFactory_12 and FunctionsFactory_14.
 */
package com.aspose.diagram;

import java.util.HashMap;

import com.aspose.diagram.support.ByteUtil;

/**
 * Maps function names to numeric codes and builds the matching function object in one of two ways:
 * by name, with nothing read from a stream, or from a token in a byte stream. The constructor's
 * map, the switch in createFuncOptArgs and the switch in createFunction all key on the same codes.
 * A function added to only one of them is reachable by that path alone.
 */
class FunctionsFactory
{

	/**
	 * Raw map from upper-case name String to boxed Integer code. Each factory instance builds its
	 * own map. getFunctions hands out this same object, so any change made through it affects
	 * every later name lookup on this instance.
	 */
	private HashMap functions;

	/**
	 * Fills the map that only createFuncOptArgs and callers of getFunctions consult. createFunc
	 * and createOptArgs dispatch on the code read from the stream and never look at the map, so
	 * adding, removing or changing an entry alters only what a name resolves to, never what a
	 * token builds.
	 */
	public FunctionsFactory()
	{
		// This assignment must come before the puts below. They reach the map through getFunctions
		// and would throw NullPointerException on a null field.
		functions = new HashMap();

		// A HashMap keeps no insertion order, so the order of these puts has no effect on lookups,
		// even where a longer name such as ATAN2 comes before ATAN. A name matches only by exact,
		// case-sensitive equality. Putting the same name twice silently replaces the earlier code.
		// The int literals are autoboxed to Integer, the type createFuncOptArgs casts back to.
		getFunctions().put("ABS", 1073741839);
		// ACOS leads to createACOS(), whose stream version also ignores its arguments. A name
		// lookup here and a token carrying code 1073741912 therefore build the same class.
		getFunctions().put("ACOS", 1073741912);
		// AND and OR have stream builders that pass the token to their constructors, while NOT's
		// stream builder reads nothing. Name lookup builds all three with their no-argument
		// constructors.
		getFunctions().put("AND", 1073741853);
		getFunctions().put("ANG360", 1073741917);
		getFunctions().put("ANGLETOLOC", 1073741988);
		getFunctions().put("ANGLETOPAR", 1073741989);
		getFunctions().put("ASIN", 1073741913);
		getFunctions().put("ATAN2", 1073741842);
		getFunctions().put("ATAN", 1073741914);
		getFunctions().put("BITAND", 1073741856);
		getFunctions().put("BITNOT", 1073741859);
		getFunctions().put("BITOR", 1073741857);
		getFunctions().put("BITXOR", 1073741858);
		// BKGPAGENAME and PAGENAME both pass the token on when read from a stream, while PAGECOUNT
		// and PAGENUMBER ignore it. The four are separate exact keys, so none of them resolves to
		// another.
		getFunctions().put("BKGPAGENAME", 1073742006);
		getFunctions().put("BLOB", 1073742037);
		getFunctions().put("BLUE", 1073741959);
		getFunctions().put("BOUND", 1073742035);
		getFunctions().put("CALLTHIS", 1073741979);
		getFunctions().put("CATEGORY", 1073742004);
		getFunctions().put("CEILING", 1073741919);
		getFunctions().put("CHAR", 1073741949);
		getFunctions().put("COMPANY", 1073742003);
		getFunctions().put("COSH", 1073741861);
		getFunctions().put("COS", 1073741860);
		getFunctions().put("CREATOR", 1073741995);
		getFunctions().put("CY", 1073741975);
		// DATA1 to DATA3 have consecutive codes, 1073742009 to 1073742011, and each of their
		// stream builders passes the token on.
		getFunctions().put("DATA1", 1073742009);
		getFunctions().put("DATA2", 1073742010);
		getFunctions().put("DATA3", 1073742011);
		getFunctions().put("DATETIME", 1073741966);
		getFunctions().put("DATEVALUE", 1073741964);
		// DATE, DATETIME and DATEVALUE are separate keys with unrelated codes. A lookup for "DATE"
		// returns 1073741882 and never matches either longer name.
		getFunctions().put("DATE", 1073741882);
		getFunctions().put("DAYOFYEAR", 1073741974);
		getFunctions().put("DAY", 1073741972);
		getFunctions().put("DECIMALSEP", 1073742022);
		getFunctions().put("DEFAULTEVENT", 1073741899);
		getFunctions().put("DEG", 1073741845);
		getFunctions().put("DEPENDSON", 1073741946);
		getFunctions().put("DESCRIPTION", 1073741996);
		getFunctions().put("DIRECTORY", 1073741997);
		getFunctions().put("DOCCREATION", 1073741990);
		getFunctions().put("DOCLASTEDIT", 1073741992);
		getFunctions().put("DOCLASTPRINT", 1073741991);
		getFunctions().put("DOCLASTSAVE", 1073741993);
		getFunctions().put("DOCMD", 1073741954);
		getFunctions().put("DOOLEVERB", 1073741903);
		getFunctions().put("EVALTEXT", 1073741879);
		getFunctions().put("FIELDPICTURE", 1073742018);
		getFunctions().put("FILENAME", 1073741998);
		getFunctions().put("FIND", 1073742026);
		getFunctions().put("FLOOR", 1073741918);
		// Worked example: createFuncOptArgs("FONTTOID") gets 1073742056, matches the case for
		// createFONTTOID() and returns FontToIdFunction. The neighbouring code 1073742055 has no
		// name here and is reachable only from a stream.
		getFunctions().put("FONTTOID", 1073742056);
		getFunctions().put("FORMATEX", 1073741978);
		getFunctions().put("FORMAT", 1073741948);
		getFunctions().put("FORMULAEXISTS", 1073742024);
		getFunctions().put("GOTOPAGE", 1073741904);
		getFunctions().put("GRAVITY", 1073741920);
		getFunctions().put("GREEN", 1073741958);
		getFunctions().put("GUARD", 1073741889);
		getFunctions().put("HELP", 1073741906);
		// HOUR, MINUTE, SECOND, DAY, MONTH, YEAR, WEEKDAY and DAYOFYEAR all have stream builders
		// that pass the token on. TIME, DATE and NOW do not, and on the name path all of them take
		// no arguments.
		getFunctions().put("HOUR", 1073741967);
		getFunctions().put("HSL", 1073741956);
		getFunctions().put("HUE", 1073741960);
		getFunctions().put("HYPERLINKBASE", 1073742005);
		getFunctions().put("HYPERLINK", 1073741980);
		// A lookup of "ID" always ends in createID(), which builds q46. The stream path for the
		// same code 1073742013 can build b7e instead, depending on the token's first byte.
		getFunctions().put("ID", 1073742013);
		// IF's stream builder reads nothing from the token, so both paths build IfFunction through
		// the same no-argument constructor.
		getFunctions().put("IF", 1073741846);
		getFunctions().put("INDEX", 1073741952);
		getFunctions().put("INTERSECTX", 1073741981);
		getFunctions().put("INTERSECTY", 1073741982);
		getFunctions().put("INTUP", 1073741916);
		getFunctions().put("INT", 1073741885);
		getFunctions().put("ISERRNA", 1073741909);
		getFunctions().put("ISERROR", 1073741907);
		getFunctions().put("ISERRVALUE", 1073741910);
		getFunctions().put("ISERR", 1073741908);
		getFunctions().put("KEYWORDS", 1073741999);
		getFunctions().put("LEFT", 1073742027);
		getFunctions().put("LEN", 1073742028);
		getFunctions().put("LISTSEP", 1073742012);
		getFunctions().put("LN", 1073741866);
		getFunctions().put("LOCALFORMULAEXISTS", 1073742025);
		getFunctions().put("LOCTOLOC", 1073741986);
		getFunctions().put("LOCTOPAR", 1073741987);
		// LOC, LOCTOLOC and LOCTOPAR are matched exactly, so "LOC" never resolves to the longer
		// names even though it is put after them.
		getFunctions().put("LOC", 1073741838);
		getFunctions().put("LOG10", 1073741867);
		getFunctions().put("LOOKUP", 1073741951);
		getFunctions().put("LOWER", 1073741977);
		getFunctions().put("LUM", 1073741962);
		getFunctions().put("MAGNITUDE", 1073741890);
		getFunctions().put("MANAGER", 1073742002);
		getFunctions().put("MASTERNAME", 1073742017);
		// MAX, MIN and SUM have stream builders that hand the token to their constructors. Only by
		// name are they built with no-argument constructors.
		getFunctions().put("MAX", 1073741833);
		getFunctions().put("MID", 1073742029);
		getFunctions().put("MINUTE", 1073741968);
		getFunctions().put("MIN", 1073741834);
		getFunctions().put("MODULUS", 1073741922);
		getFunctions().put("MONTH", 1073741971);
		getFunctions().put("NAME", 1073742016);
		// Exact matching keeps "NA" apart from "NAME" and "NOT", each with its own code and
		// builder. A prefix such as "N" finds nothing and yields null.
		getFunctions().put("NA", 1073741898);
		getFunctions().put("NOT", 1073741855);
		getFunctions().put("NOW", 1073741884);
		getFunctions().put("NURBS", 1073741985);
		getFunctions().put("OPENFILE", 1073741947);
		getFunctions().put("OPENGROUPWIN", 1073741901);
		getFunctions().put("OPENSHEETWIN", 1073741902);
		getFunctions().put("OPENTEXTWIN", 1073741900);
		getFunctions().put("OR", 1073741854);
		getFunctions().put("PAGECOUNT", 1073741994);
		getFunctions().put("PAGENAME", 1073742007);
		getFunctions().put("PAGENUMBER", 1073742008);
		getFunctions().put("PAR", 1073741875);
		getFunctions().put("PI", 1073741843);
		getFunctions().put("PLAYSOUND", 1073741953);
		getFunctions().put("PNTX", 1073741836);
		getFunctions().put("PNTY", 1073741837);
		getFunctions().put("PNT", 1073741835);
		// By name, POLYLINE goes through createPOLYLINE(), which repeats 1073741983 as a literal.
		// Changing this code without that literal leaves the name entry and the fixed constructor
		// value out of step.
		getFunctions().put("POLYLINE", 1073741983);
		getFunctions().put("POW", 1073741840);
		getFunctions().put("QUEUEMARKEREVENT", 1073742034);
		getFunctions().put("RAD", 1073741844);
		getFunctions().put("RAND", 1073741868);
		getFunctions().put("RECTSECT", 1073741921);
		getFunctions().put("RED", 1073741957);
		getFunctions().put("REF", 1073741873);
		getFunctions().put("REPLACE", 1073742030);
		getFunctions().put("REPT", 1073742031);
		getFunctions().put("REWIDEN", 1073742039);
		getFunctions().put("RGB", 1073741955);
		getFunctions().put("RIGHT", 1073742032);
		getFunctions().put("ROUND", 1073741887);
		getFunctions().put("RUNADDONWARGS", 1073741945);
		getFunctions().put("RUNADDON", 1073741905);
		getFunctions().put("RUNMACRO", 1073742023);
		getFunctions().put("SAT", 1073741961);
		getFunctions().put("SECOND", 1073741969);
		getFunctions().put("SETATREFEVAL", 1073742042);
		getFunctions().put("SETATREFEXPR", 1073742041);
		// Of the three SETATREF names, SETATREF and SETATREFEXPR have stream builders that pass
		// the token on, while SETATREFEVAL's ignores it.
		getFunctions().put("SETATREF", 1073742040);
		getFunctions().put("SETF", 1073741950);
		getFunctions().put("SHADE", 1073742045);
		getFunctions().put("SHAPETEXT", 1073742021);
		getFunctions().put("SIGN", 1073741915);
		getFunctions().put("SINH", 1073741863);
		getFunctions().put("SIN", 1073741862);
		getFunctions().put("SQRT", 1073741841);
		getFunctions().put("STRSAMEEX", 1073742020);
		getFunctions().put("STRSAME", 1073742019);
		getFunctions().put("SUBJECT", 1073742000);
		getFunctions().put("SUBSTITUTE", 1073742036);
		// Example: createFuncOptArgs("SUM") gets 1073741832, the lowest code in the map, and
		// builds y7k through createSUM().
		getFunctions().put("SUM", 1073741832);
		getFunctions().put("TANH", 1073741865);
		getFunctions().put("TAN", 1073741864);
		getFunctions().put("TEXTHEIGHT", 1073741870);
		getFunctions().put("TEXTWIDTH", 1073741869);
		getFunctions().put("TIMEVALUE", 1073741965);
		getFunctions().put("TIME", 1073741883);
		// TINT and SHADE both reach builders in this class that ignore the stream, so a name
		// lookup and a token with the same code build the same class.
		getFunctions().put("TINT", 1073742044);
		getFunctions().put("TITLE", 1073742001);
		getFunctions().put("TRIM", 1073742033);
		getFunctions().put("TRUNC", 1073741888);
		getFunctions().put("TYPEDESC", 1073742015);
		getFunctions().put("TYPE", 1073742014);
		getFunctions().put("UNICHAR", 1073742038);
		getFunctions().put("UPPER", 1073741976);
		getFunctions().put("USERUI", 1073741924);
		getFunctions().put("USE", 1073741963);
		getFunctions().put("WEEKDAY", 1073741973);
		getFunctions().put("YEAR", 1073741970);
		// Names starting with an underscore are ordinary keys. A caller has to include the
		// underscore in the name to find them.
		getFunctions().put("_XFTRIGGER", 1073741939);
		// Example: createFuncOptArgs("_WALKGLUE") finds 1073741936 and builds WalkGlueConstant.
		// "WALKGLUE" without the underscore is absent, so it yields null.
		getFunctions().put("_WALKGLUE", 1073741936);
		getFunctions().put("_MOD", 1073741886);
		getFunctions().put("_MARKER", 1073741874);
		getFunctions().put("_ELLIPSE_THETA", 1073741876);
		getFunctions().put("_ELLIPSE_ECC", 1073741877);
		getFunctions().put("_UCON_BEGTYP", 1073741934);
		getFunctions().put("_UCON_ENDTYP", 1073741935);
		getFunctions().put("_UCON_GEOTYP", 1073741944);
		getFunctions().put("_UCON_SIMPLE", 1073741933);
		// The _UCON codes do not follow name order: _UCON_X1 is 1073741929 while _UCON_C1 is
		// 1073741925. For that reason both switches list C1, C2, D1 and D2 before X1.
		getFunctions().put("_UCON_X1", 1073741929);
		getFunctions().put("_UCON_Y1", 1073741931);
		getFunctions().put("_UCON_C1", 1073741925);
		getFunctions().put("_UCON_D1", 1073741927);
		getFunctions().put("_UCON_X2", 1073741930);
		getFunctions().put("_UCON_Y2", 1073741932);
		getFunctions().put("_UCON_C2", 1073741926);
		getFunctions().put("_UCON_D2", 1073741928);
		// The third set of _UCON names uses codes 1073741940 to 1073741943. They come after
		// _XFTRIGGER at 1073741939 rather than right after the second set, which ends at
		// 1073741932.
		getFunctions().put("_UCON_X3", 1073741942);
		getFunctions().put("_UCON_Y3", 1073741943);
		getFunctions().put("_UCON_C3", 1073741940);
		getFunctions().put("_UCON_D3", 1073741941);
	}

	/**
	 * Returns the live map, not a copy. Callers that add or remove entries change which names
	 * createFuncOptArgs can resolve on this instance.
	 */
	public HashMap getFunctions()
	{
		return functions;
	}

	/**
	 * Builds a function from a token whose code sits 5 bytes past offset. The whole token from
	 * offset, not the code position, is what the stream-reading builders receive.
	 */
	public ExpressionItem createOptArgs(byte[] stream, int offset) throws Exception
	{
		// Any exception from this read, or from parsing in the chosen builder, propagates to the
		// caller.
		int code = ByteUtil.readInt(stream, offset + 5);
		// Returns null when the code has no case in createFunction, so callers must check the
		// result.
		return createFunction(code, stream, offset);
	}

	/**
	 * Same as createOptArgs, for tokens whose code sits 1 byte past offset.
	 */
	public ExpressionItem createFunc(byte[] stream, int offset) throws Exception
	{
		// Only the position of the code differs from createOptArgs. The offset passed on is
		// unchanged and still marks the token's first byte.
		int code = ByteUtil.readInt(stream, offset + 1);
		// Worked example with offset 20: createFunc reads the code starting at index 21 and
		// createOptArgs starting at index 25. Both hand 20 to createFunction, so any builder that
		// parses the token starts from the same first byte whichever method was called.
		return createFunction(code, stream, offset);
	}

	/**
	 * Builds a function object by name, with no stream to read. Returns null for a name missing
	 * from the map. That includes null, unless a caller has put a null key through getFunctions.
	 * No checked exception can escape, since none of the no-argument builders declares one.
	 */
	public ExpressionItem createFuncOptArgs(String name)
	{
		ExpressionItem retval = null;

		// containsKey is checked before get, so a missing name skips the cast below instead of
		// unboxing null. Example: "ATAN" finds 1073741914 and builds AtanFunction, while "atan"
		// fails this test and the method returns null.
		if (getFunctions().containsKey(name))
		{
			// The value is cast to Integer and unboxed. An entry added through getFunctions with a
			// non-Integer value throws ClassCastException here, and a null value throws
			// NullPointerException.
			int code = (Integer)getFunctions().get(name);

			// Each case builds the same class as the case with the same code in createFunction. ID
			// is the one code where the stream path may pick a different class.
			switch (code)
			{
				// Cases run in ascending code order, the same order createFunction uses. Comparing
				// the two switches side by side shows a code handled by one path and not the
				// other.
				case 1073741832:
					retval = createSUM();
					break;
				case 1073741833:
					retval = createMAX();
					break;
				case 1073741834:
					retval = createMIN();
					break;
				case 1073741835:
					retval = createPNT();
					break;
				case 1073741836:
					retval = createPNTX();
					break;
				case 1073741837:
					retval = createPNTY();
					break;
				case 1073741838:
					retval = createLOC();
					break;
				case 1073741839:
					retval = createABS();
					break;
				case 1073741840:
					retval = createPOW();
					break;
				case 1073741841:
					retval = createSQRT();
					break;
				case 1073741842:
					retval = createATAN2();
					break;
				case 1073741843:
					retval = createPI();
					break;
				case 1073741844:
					retval = createRAD();
					break;
				case 1073741845:
					retval = createDEG();
					break;
				case 1073741846:
					retval = createIF();
					break;
				case 1073741853:
					retval = createAND();
					break;
				case 1073741854:
					retval = createOR();
					break;
				case 1073741855:
					retval = createNOT();
					break;
				case 1073741856:
					retval = createBITAND();
					break;
				case 1073741857:
					retval = createBITOR();
					break;
				case 1073741858:
					retval = createBITXOR();
					break;
				case 1073741859:
					retval = createBITNOT();
					break;
				case 1073741860:
					retval = createCOS();
					break;
				case 1073741861:
					retval = createCOSH();
					break;
				case 1073741862:
					retval = createSIN();
					break;
				case 1073741863:
					retval = createSINH();
					break;
				case 1073741864:
					retval = createTAN();
					break;
				case 1073741865:
					retval = createTANH();
					break;
				case 1073741866:
					retval = createLN();
					break;
				case 1073741867:
					retval = createLOG10();
					break;
				case 1073741868:
					retval = createRAND();
					break;
				case 1073741869:
					retval = createTEXTWIDTH();
					break;
				case 1073741870:
					retval = createTEXTHEIGHT();
					break;
				// There is no case for 1073741871 or 1073741872, between TEXTHEIGHT and REF. A
				// name put for either through getFunctions still returns null.
				case 1073741873:
					retval = createREF();
					break;
				case 1073741874:
					retval = create_MARKER();
					break;
				case 1073741875:
					retval = createPAR();
					break;
				case 1073741876:
					retval = create_ELLIPSE_THETA();
					break;
				case 1073741877:
					retval = create_ELLIPSE_ECC();
					break;
				case 1073741879:
					retval = createEVALTEXT();
					break;
				case 1073741882:
					retval = createDATE();
					break;
				case 1073741883:
					retval = createTIME();
					break;
				case 1073741884:
					retval = createNOW();
					break;
				case 1073741885:
					retval = createINT();
					break;
				case 1073741886:
					retval = create_MOD();
					break;
				case 1073741887:
					retval = createROUND();
					break;
				case 1073741888:
					retval = createTRUNC();
					break;
				case 1073741889:
					retval = createGUARD();
					break;
				case 1073741890:
					retval = createMAGNITUDE();
					break;
				// Codes 1073741891 to 1073741897 have no case in either switch. The case for NA at
				// 1073741898 is the first one after that run.
				case 1073741898:
					retval = createNA();
					break;
				case 1073741899:
					retval = createDEFAULTEVENT();
					break;
				case 1073741900:
					retval = createOPENTEXTWIN();
					break;
				case 1073741901:
					retval = createOPENGROUPWIN();
					break;
				case 1073741902:
					retval = createOPENSHEETWIN();
					break;
				case 1073741903:
					retval = createDOOLEVERB();
					break;
				case 1073741904:
					retval = createGOTOPAGE();
					break;
				case 1073741905:
					retval = createRUNADDON();
					break;
				case 1073741906:
					retval = createHELP();
					break;
				case 1073741907:
					retval = createISERROR();
					break;
				case 1073741908:
					retval = createISERR();
					break;
				case 1073741909:
					retval = createISERRNA();
					break;
				case 1073741910:
					retval = createISERRVALUE();
					break;
				case 1073741912:
					retval = createACOS();
					break;
				case 1073741913:
					retval = createASIN();
					break;
				case 1073741914:
					retval = createATAN();
					break;
				case 1073741915:
					retval = createSIGN();
					break;
				case 1073741916:
					retval = createINTUP();
					break;
				case 1073741917:
					retval = createANG360();
					break;
				case 1073741918:
					retval = createFLOOR();
					break;
				case 1073741919:
					retval = createCEILING();
					break;
				case 1073741920:
					retval = createGRAVITY();
					break;
				case 1073741921:
					retval = createRECTSECT();
					break;
				case 1073741922:
					retval = createMODULUS();
					break;
				case 1073741924:
					retval = createUSERUI();
					break;
				case 1073741925:
					retval = create_UCON_C1();
					break;
				case 1073741926:
					retval = create_UCON_C2();
					break;
				case 1073741927:
					retval = create_UCON_D1();
					break;
				case 1073741928:
					retval = create_UCON_D2();
					break;
				case 1073741929:
					retval = create_UCON_X1();
					break;
				case 1073741930:
					retval = create_UCON_X2();
					break;
				case 1073741931:
					retval = create_UCON_Y1();
					break;
				case 1073741932:
					retval = create_UCON_Y2();
					break;
				case 1073741933:
					retval = create_UCON_SIMPLE();
					break;
				case 1073741934:
					retval = create_UCON_BEGTYP();
					break;
				case 1073741935:
					retval = create_UCON_ENDTYP();
					break;
				case 1073741936:
					// Codes 1073741937 and 1073741938, between _WALKGLUE and _XFTRIGGER, have no
					// case here or in createFunction.
					retval = create_WALKGLUE();
					break;
				case 1073741939:
					retval = create_XFTRIGGER();
					break;
				case 1073741940:
					retval = create_UCON_C3();
					break;
				case 1073741941:
					retval = create_UCON_D3();
					break;
				case 1073741942:
					retval = create_UCON_X3();
					break;
				case 1073741943:
					retval = create_UCON_Y3();
					break;
				case 1073741944:
					retval = create_UCON_GEOTYP();
					break;
				case 1073741945:
					retval = createRUNADDONWARGS();
					break;
				case 1073741946:
					retval = createDEPENDSON();
					break;
				case 1073741947:
					retval = createOPENFILE();
					break;
				case 1073741948:
					retval = createFORMAT();
					break;
				case 1073741949:
					retval = createCHAR();
					break;
				case 1073741950:
					retval = createSETF();
					break;
				case 1073741951:
					retval = createLOOKUP();
					break;
				case 1073741952:
					retval = createINDEX();
					break;
				case 1073741953:
					retval = createPLAYSOUND();
					break;
				case 1073741954:
					retval = createDOCMD();
					break;
				case 1073741955:
					retval = createRGB();
					break;
				case 1073741956:
					retval = createHSL();
					break;
				case 1073741957:
					retval = createRED();
					break;
				case 1073741958:
					retval = createGREEN();
					break;
				case 1073741959:
					retval = createBLUE();
					break;
				case 1073741960:
					retval = createHUE();
					break;
				case 1073741961:
					retval = createSAT();
					break;
				case 1073741962:
					retval = createLUM();
					break;
				case 1073741963:
					retval = createUSE();
					break;
				case 1073741964:
					retval = createDATEVALUE();
					break;
				case 1073741965:
					retval = createTIMEVALUE();
					break;
				case 1073741966:
					retval = createDATETIME();
					break;
				case 1073741967:
					retval = createHOUR();
					break;
				case 1073741968:
					retval = createMINUTE();
					break;
				case 1073741969:
					retval = createSECOND();
					break;
				case 1073741970:
					retval = createYEAR();
					break;
				case 1073741971:
					retval = createMONTH();
					break;
				case 1073741972:
					retval = createDAY();
					break;
				case 1073741973:
					retval = createWEEKDAY();
					break;
				case 1073741974:
					retval = createDAYOFYEAR();
					break;
				case 1073741975:
					retval = createCY();
					break;
				case 1073741976:
					retval = createUPPER();
					break;
				case 1073741977:
					retval = createLOWER();
					break;
				case 1073741978:
					retval = createFORMATEX();
					break;
				case 1073741979:
					retval = createCALLTHIS();
					break;
				case 1073741980:
					retval = createHYPERLINK();
					break;
				case 1073741981:
					retval = createINTERSECTX();
					break;
				case 1073741982:
					retval = createINTERSECTY();
					break;
				case 1073741983:
					retval = createPOLYLINE();
					break;
				// Code 1073741984, between POLYLINE and NURBS, has no case, so it returns null on
				// both paths.
				case 1073741985:
					retval = createNURBS();
					break;
				case 1073741986:
					retval = createLOCTOLOC();
					break;
				case 1073741987:
					retval = createLOCTOPAR();
					break;
				case 1073741988:
					retval = createANGLETOLOC();
					break;
				case 1073741989:
					retval = createANGLETOPAR();
					break;
				case 1073741990:
					retval = createDOCCREATION();
					break;
				case 1073741991:
					retval = createDOCLASTPRINT();
					break;
				case 1073741992:
					retval = createDOCLASTEDIT();
					break;
				case 1073741993:
					retval = createDOCLASTSAVE();
					break;
				case 1073741994:
					retval = createPAGECOUNT();
					break;
				case 1073741995:
					retval = createCREATOR();
					break;
				case 1073741996:
					retval = createDESCRIPTION();
					break;
				case 1073741997:
					retval = createDIRECTORY();
					break;
				case 1073741998:
					retval = createFILENAME();
					break;
				case 1073741999:
					retval = createKEYWORDS();
					break;
				case 1073742000:
					retval = createSUBJECT();
					break;
				case 1073742001:
					retval = createTITLE();
					break;
				case 1073742002:
					retval = createMANAGER();
					break;
				case 1073742003:
					retval = createCOMPANY();
					break;
				case 1073742004:
					retval = createCATEGORY();
					break;
				case 1073742005:
					retval = createHYPERLINKBASE();
					break;
				case 1073742006:
					retval = createBKGPAGENAME();
					break;
				case 1073742007:
					retval = createPAGENAME();
					break;
				case 1073742008:
					retval = createPAGENUMBER();
					break;
				case 1073742009:
					retval = createDATA1();
					break;
				case 1073742010:
					retval = createDATA2();
					break;
				case 1073742011:
					retval = createDATA3();
					break;
				case 1073742012:
					retval = createLISTSEP();
					break;
				case 1073742013:
					// The name path has no token to inspect, so unlike createFunction this case
					// cannot choose between q46 and b7e.
					retval = createID();
					break;
				case 1073742014:
					retval = createTYPE();
					break;
				case 1073742015:
					retval = createTYPEDESC();
					break;
				case 1073742016:
					retval = createNAME();
					break;
				case 1073742017:
					retval = createMASTERNAME();
					break;
				case 1073742018:
					retval = createFIELDPICTURE();
					break;
				case 1073742019:
					retval = createSTRSAME();
					break;
				case 1073742020:
					retval = createSTRSAMEEX();
					break;
				case 1073742021:
					retval = createSHAPETEXT();
					break;
				case 1073742022:
					retval = createDECIMALSEP();
					break;
				case 1073742023:
					retval = createRUNMACRO();
					break;
				case 1073742024:
					retval = createFORMULAEXISTS();
					break;
				case 1073742025:
					retval = createLOCALFORMULAEXISTS();
					break;
				case 1073742026:
					retval = createFIND();
					break;
				case 1073742027:
					retval = createLEFT();
					break;
				case 1073742028:
					retval = createLEN();
					break;
				case 1073742029:
					retval = createMID();
					break;
				case 1073742030:
					retval = createREPLACE();
					break;
				case 1073742031:
					retval = createREPT();
					break;
				case 1073742032:
					retval = createRIGHT();
					break;
				case 1073742033:
					retval = createTRIM();
					break;
				case 1073742034:
					retval = createQUEUEMARKEREVENT();
					break;
				case 1073742035:
					retval = createBOUND();
					break;
				case 1073742036:
					retval = createSUBSTITUTE();
					break;
				case 1073742037:
					retval = createBLOB();
					break;
				case 1073742038:
					retval = createUNICHAR();
					break;
				case 1073742039:
					retval = createREWIDEN();
					break;
				case 1073742040:
					retval = createSETATREF();
					break;
				case 1073742041:
					retval = createSETATREFEXPR();
					break;
				case 1073742042:
					retval = createSETATREFEVAL();
					break;
				// TINT, SHADE and FONTTOID are built in this class and have names in the map.
				// THEME and the other codes from here on that call FunctionsFactory_12 or
				// FunctionsFactory_14 have no entry in the map built by the constructor. A name
				// lookup reaches those cases only after a caller adds a matching entry through
				// getFunctions.
				case 1073742043:
					retval = FunctionsFactory_12.createTHEME();
					break;
				case 1073742044:
					retval = createTINT();
					break;
				case 1073742045:
					retval = createSHADE();
					break;
				case 1073742046:
					// Each FunctionsFactory_12 and FunctionsFactory_14 call here is static, so
					// these cases use neither this instance's map nor any other state of the
					// instance.
					retval = FunctionsFactory_12.createTONE();
					break;
				case 1073742047:
					retval = FunctionsFactory_12.createLUMDIFF();
					break;
				case 1073742048:
					retval = FunctionsFactory_12.createSATDIFF();
					break;
				case 1073742049:
					retval = FunctionsFactory_12.createHUEDIFF();
					break;
				case 1073742050:
					retval = FunctionsFactory_12.createBLEND();
					break;
				case 1073742051:
					retval = FunctionsFactory_12.createTHEMEGUARD();
					break;
				case 1073742052:
					retval = FunctionsFactory_12.createCELLISTHEMED();
					break;
				case 1073742053:
					retval = FunctionsFactory_12.createTHEMERESTORE();
					break;
				case 1073742054:
					retval = FunctionsFactory_12.createEVALCELL();
					break;
				case 1073742055:
					retval = FunctionsFactory_12.createARG();
					break;
				case 1073742056:
					retval = createFONTTOID();
					break;
				case 1073742057:
					retval = FunctionsFactory_14.createSHEETREF();
					break;
				case 1073742058:
					retval = FunctionsFactory_14.createBOUNDINGBOXRECT();
					break;
				case 1073742059:
					retval = FunctionsFactory_14.createBOUNDINGBOXDIST();
					break;
				case 1073742060:
					retval = FunctionsFactory_12.createMSOTINT();
					break;
				case 1073742061:
					retval = FunctionsFactory_12.createMSOSHADE();
					break;
				case 1073742062:
					retval = FunctionsFactory_14.createPATHLENGTH();
					break;
				case 1073742063:
					retval = FunctionsFactory_14.createPOINTALONGPATH();
					break;
				case 1073742064:
					retval = FunctionsFactory_14.createANGLEALONGPATH();
					break;
				case 1073742065:
					retval = FunctionsFactory_14.createNEARESTPOINTONPATH();
					break;
				case 1073742066:
					retval = FunctionsFactory_14.createDISTTOPATH();
					break;
				case 1073742068:
					// Codes 1073742067, 1073742072, 1073742074 and 1073742076 fall between these
					// cases and have none, so they return null here and in createFunction.
					retval = FunctionsFactory_14.createLISTMEMBERCOUNT();
					break;
				case 1073742069:
					retval = FunctionsFactory_14.createLISTORDER();
					break;
				case 1073742070:
					retval = FunctionsFactory_14.createCONTAINERCOUNT();
					break;
				case 1073742071:
					retval = FunctionsFactory_14.createCONTAINERMEMBERCOUNT();
					break;
				case 1073742073:
					retval = FunctionsFactory_14.createCALLOUTCOUNT();
					break;
				case 1073742075:
					retval = FunctionsFactory_14.createHASCATEGORY();
					break;
				case 1073742077:
					retval = FunctionsFactory_14.createIS1D();
					break;
				case 1073742090:
					// Nothing covers 1073742078 to 1073742089. The next handled code after IS1D at
					// 1073742077 is 1073742090.
					retval = FunctionsFactory_14.createSEGMENTCOUNT();
					break;
				case 1073742091:
					retval = FunctionsFactory_14.createPATHSEGMENT();
					break;
				case 1073742092:
					retval = FunctionsFactory_14.createVERSION();
					break;
				case 1073742095:
					// 1073742093 and 1073742094 have no case, and 1073742096 is the highest code
					// either switch handles. A larger code read from a stream yields null.
					retval = FunctionsFactory_14.createTHEMEVAL();
					break;
				case 1073742096:
					retval = FunctionsFactory_14.createISTHEMED();
					break;
			}
		}

		// Stays null when the name is missing from the map. It also stays null when a caller-added
		// entry maps to a code with no case, such as 1073741847.
		return retval;
	}

	/**
	 * Private dispatch shared by createFunc and createOptArgs. The offset handed on still points
	 * at the start of the token, not at the code. Unknown codes return null instead of throwing.
	 * That includes gaps in the numbering, such as 1073741847 to 1073741852.
	 */
	private ExpressionItem createFunction(int code, byte[] stream, int offset) throws Exception
	{
		// Each case returns at once, so nothing falls through and the order of the cases has no
		// effect on which builder runs.
		switch (code)
		{
			// Example: a token whose code reads as 1073741832 goes to createSUM(stream, offset),
			// which hands the whole token, from its first byte, to y7k's stream constructor.
			case 1073741832:
				return createSUM(stream, offset);
			case 1073741833:
				return createMAX(stream, offset);
			case 1073741834:
				return createMIN(stream, offset);
			case 1073741835:
				return createPNT(stream, offset);
			case 1073741836:
				return createPNTX(stream, offset);
			case 1073741837:
				return createPNTY(stream, offset);
			case 1073741838:
				return createLOC(stream, offset);
			case 1073741839:
				return createABS(stream, offset);
			case 1073741840:
				return createPOW(stream, offset);
			case 1073741841:
				return createSQRT(stream, offset);
			case 1073741842:
				return createATAN2(stream, offset);
			case 1073741843:
				return createPI(stream, offset);
			case 1073741844:
				return createRAD(stream, offset);
			case 1073741845:
				return createDEG(stream, offset);
			case 1073741846:
				return createIF(stream, offset);
			case 1073741853:
				return createAND(stream, offset);
			case 1073741854:
				return createOR(stream, offset);
			case 1073741855:
				return createNOT(stream, offset);
			case 1073741856:
				return createBITAND(stream, offset);
			case 1073741857:
				return createBITOR(stream, offset);
			case 1073741858:
				return createBITXOR(stream, offset);
			case 1073741859:
				return createBITNOT(stream, offset);
			case 1073741860:
				return createCOS(stream, offset);
			case 1073741861:
				return createCOSH(stream, offset);
			case 1073741862:
				return createSIN(stream, offset);
			case 1073741863:
				return createSINH(stream, offset);
			case 1073741864:
				return createTAN(stream, offset);
			case 1073741865:
				return createTANH(stream, offset);
			case 1073741866:
				return createLN(stream, offset);
			case 1073741867:
				return createLOG10(stream, offset);
			case 1073741868:
				return createRAND(stream, offset);
			case 1073741869:
				return createTEXTWIDTH(stream, offset);
			case 1073741870:
				return createTEXTHEIGHT(stream, offset);
			case 1073741873:
				return createREF(stream, offset);
			case 1073741874:
				return create_MARKER(stream, offset);
			case 1073741875:
				return createPAR(stream, offset);
			case 1073741876:
				return create_ELLIPSE_THETA(stream, offset);
			case 1073741877:
				return create_ELLIPSE_ECC(stream, offset);
			case 1073741879:
				return createEVALTEXT(stream, offset);
			case 1073741882:
				return createDATE(stream, offset);
			case 1073741883:
				return createTIME(stream, offset);
			case 1073741884:
				return createNOW(stream, offset);
			case 1073741885:
				return createINT(stream, offset);
			case 1073741886:
				return create_MOD(stream, offset);
			case 1073741887:
				return createROUND(stream, offset);
			case 1073741888:
				return createTRUNC(stream, offset);
			case 1073741889:
				return createGUARD(stream, offset);
			case 1073741890:
				return createMAGNITUDE(stream, offset);
			case 1073741898:
				return createNA(stream, offset);
			case 1073741899:
				return createDEFAULTEVENT(stream, offset);
			case 1073741900:
				return createOPENTEXTWIN(stream, offset);
			case 1073741901:
				return createOPENGROUPWIN(stream, offset);
			case 1073741902:
				return createOPENSHEETWIN(stream, offset);
			case 1073741903:
				return createDOOLEVERB(stream, offset);
			case 1073741904:
				return createGOTOPAGE(stream, offset);
			case 1073741905:
				return createRUNADDON(stream, offset);
			case 1073741906:
				return createHELP(stream, offset);
			case 1073741907:
				return createISERROR(stream, offset);
			case 1073741908:
				return createISERR(stream, offset);
			case 1073741909:
				return createISERRNA(stream, offset);
			case 1073741910:
				return createISERRVALUE(stream, offset);
			case 1073741912:
				return createACOS(stream, offset);
			case 1073741913:
				return createASIN(stream, offset);
			case 1073741914:
				return createATAN(stream, offset);
			case 1073741915:
				return createSIGN(stream, offset);
			case 1073741916:
				return createINTUP(stream, offset);
			case 1073741917:
				return createANG360(stream, offset);
			case 1073741918:
				return createFLOOR(stream, offset);
			case 1073741919:
				return createCEILING(stream, offset);
			case 1073741920:
				return createGRAVITY(stream, offset);
			case 1073741921:
				return createRECTSECT(stream, offset);
			case 1073741922:
				return createMODULUS(stream, offset);
			case 1073741924:
				return createUSERUI(stream, offset);
			case 1073741925:
				return create_UCON_C1(stream, offset);
			case 1073741926:
				return create_UCON_C2(stream, offset);
			case 1073741927:
				return create_UCON_D1(stream, offset);
			case 1073741928:
				return create_UCON_D2(stream, offset);
			case 1073741929:
				return create_UCON_X1(stream, offset);
			case 1073741930:
				return create_UCON_X2(stream, offset);
			case 1073741931:
				return create_UCON_Y1(stream, offset);
			case 1073741932:
				return create_UCON_Y2(stream, offset);
			case 1073741933:
				return create_UCON_SIMPLE(stream, offset);
			case 1073741934:
				return create_UCON_BEGTYP(stream, offset);
			case 1073741935:
				return create_UCON_ENDTYP(stream, offset);
			case 1073741936:
				return create_WALKGLUE(stream, offset);
			case 1073741939:
				return create_XFTRIGGER(stream, offset);
			case 1073741940:
				return create_UCON_C3(stream, offset);
			case 1073741941:
				return create_UCON_D3(stream, offset);
			case 1073741942:
				return create_UCON_X3(stream, offset);
			case 1073741943:
				return create_UCON_Y3(stream, offset);
			case 1073741944:
				return create_UCON_GEOTYP(stream, offset);
			case 1073741945:
				return createRUNADDONWARGS(stream, offset);
			case 1073741946:
				return createDEPENDSON(stream, offset);
			case 1073741947:
				return createOPENFILE(stream, offset);
			case 1073741948:
				return createFORMAT(stream, offset);
			case 1073741949:
				return createCHAR(stream, offset);
			case 1073741950:
				return createSETF(stream, offset);
			case 1073741951:
				return createLOOKUP(stream, offset);
			case 1073741952:
				return createINDEX(stream, offset);
			case 1073741953:
				return createPLAYSOUND(stream, offset);
			case 1073741954:
				return createDOCMD(stream, offset);
			case 1073741955:
				return createRGB(stream, offset);
			case 1073741956:
				return createHSL(stream, offset);
			case 1073741957:
				return createRED(stream, offset);
			case 1073741958:
				return createGREEN(stream, offset);
			case 1073741959:
				return createBLUE(stream, offset);
			case 1073741960:
				return createHUE(stream, offset);
			case 1073741961:
				return createSAT(stream, offset);
			case 1073741962:
				return createLUM(stream, offset);
			case 1073741963:
				return createUSE(stream, offset);
			case 1073741964:
				return createDATEVALUE(stream, offset);
			case 1073741965:
				return createTIMEVALUE(stream, offset);
			case 1073741966:
				return createDATETIME(stream, offset);
			case 1073741967:
				return createHOUR(stream, offset);
			case 1073741968:
				return createMINUTE(stream, offset);
			case 1073741969:
				return createSECOND(stream, offset);
			case 1073741970:
				return createYEAR(stream, offset);
			case 1073741971:
				return createMONTH(stream, offset);
			case 1073741972:
				return createDAY(stream, offset);
			case 1073741973:
				return createWEEKDAY(stream, offset);
			case 1073741974:
				return createDAYOFYEAR(stream, offset);
			case 1073741975:
				return createCY(stream, offset);
			case 1073741976:
				return createUPPER(stream, offset);
			case 1073741977:
				return createLOWER(stream, offset);
			case 1073741978:
				return createFORMATEX(stream, offset);
			case 1073741979:
				return createCALLTHIS(stream, offset);
			case 1073741980:
				return createHYPERLINK(stream, offset);
			case 1073741981:
				return createINTERSECTX(stream, offset);
			case 1073741982:
				return createINTERSECTY(stream, offset);
			case 1073741983:
				return createPOLYLINE(stream, offset);
			case 1073741985:
				return createNURBS(stream, offset);
			case 1073741986:
				return createLOCTOLOC(stream, offset);
			case 1073741987:
				return createLOCTOPAR(stream, offset);
			case 1073741988:
				return createANGLETOLOC(stream, offset);
			case 1073741989:
				return createANGLETOPAR(stream, offset);
			case 1073741990:
				return createDOCCREATION(stream, offset);
			case 1073741991:
				return createDOCLASTPRINT(stream, offset);
			case 1073741992:
				return createDOCLASTEDIT(stream, offset);
			case 1073741993:
				return createDOCLASTSAVE(stream, offset);
			case 1073741994:
				return createPAGECOUNT(stream, offset);
			case 1073741995:
				return createCREATOR(stream, offset);
			case 1073741996:
				return createDESCRIPTION(stream, offset);
			case 1073741997:
				return createDIRECTORY(stream, offset);
			case 1073741998:
				return createFILENAME(stream, offset);
			case 1073741999:
				return createKEYWORDS(stream, offset);
			case 1073742000:
				return createSUBJECT(stream, offset);
			case 1073742001:
				return createTITLE(stream, offset);
			case 1073742002:
				return createMANAGER(stream, offset);
			case 1073742003:
				return createCOMPANY(stream, offset);
			case 1073742004:
				return createCATEGORY(stream, offset);
			case 1073742005:
				return createHYPERLINKBASE(stream, offset);
			case 1073742006:
				return createBKGPAGENAME(stream, offset);
			case 1073742007:
				return createPAGENAME(stream, offset);
			case 1073742008:
				return createPAGENUMBER(stream, offset);
			case 1073742009:
				return createDATA1(stream, offset);
			case 1073742010:
				return createDATA2(stream, offset);
			case 1073742011:
				return createDATA3(stream, offset);
			case 1073742012:
				return createLISTSEP(stream, offset);
			case 1073742013:
				// createID tests the byte at this same offset, which is the token's first byte and
				// not part of the code. The result can differ for two tokens that carry the same
				// code 1073742013.
				return createID(stream, offset);
			case 1073742014:
				return createTYPE(stream, offset);
			case 1073742015:
				return createTYPEDESC(stream, offset);
			case 1073742016:
				return createNAME(stream, offset);
			case 1073742017:
				return createMASTERNAME(stream, offset);
			case 1073742018:
				return createFIELDPICTURE(stream, offset);
			case 1073742019:
				return createSTRSAME(stream, offset);
			case 1073742020:
				return createSTRSAMEEX(stream, offset);
			case 1073742021:
				return createSHAPETEXT(stream, offset);
			case 1073742022:
				return createDECIMALSEP(stream, offset);
			case 1073742023:
				return createRUNMACRO(stream, offset);
			case 1073742024:
				return createFORMULAEXISTS(stream, offset);
			case 1073742025:
				return createLOCALFORMULAEXISTS(stream, offset);
			case 1073742026:
				return createFIND(stream, offset);
			case 1073742027:
				return createLEFT(stream, offset);
			case 1073742028:
				return createLEN(stream, offset);
			case 1073742029:
				return createMID(stream, offset);
			case 1073742030:
				return createREPLACE(stream, offset);
			case 1073742031:
				return createREPT(stream, offset);
			case 1073742032:
				return createRIGHT(stream, offset);
			case 1073742033:
				return createTRIM(stream, offset);
			case 1073742034:
				return createQUEUEMARKEREVENT(stream, offset);
			case 1073742035:
				return createBOUND(stream, offset);
			case 1073742036:
				return createSUBSTITUTE(stream, offset);
			case 1073742037:
				return createBLOB(stream, offset);
			case 1073742038:
				return createUNICHAR(stream, offset);
			case 1073742039:
				return createREWIDEN(stream, offset);
			case 1073742040:
				return createSETATREF(stream, offset);
			case 1073742041:
				return createSETATREFEXPR(stream, offset);
			case 1073742042:
				return createSETATREFEVAL(stream, offset);
			// THEME and the other FunctionsFactory_12 and FunctionsFactory_14 codes can be read
			// from a stream even though they have no name in this class's map.
			case 1073742043:
				return FunctionsFactory_12.createTHEME(stream, offset);
			case 1073742044:
				return createTINT(stream, offset);
			case 1073742045:
				return createSHADE(stream, offset);
			case 1073742046:
				return FunctionsFactory_12.createTONE(stream, offset);
			case 1073742047:
				return FunctionsFactory_12.createLUMDIFF(stream, offset);
			case 1073742048:
				return FunctionsFactory_12.createSATDIFF(stream, offset);
			case 1073742049:
				return FunctionsFactory_12.createHUEDIFF(stream, offset);
			case 1073742050:
				return FunctionsFactory_12.createBLEND(stream, offset);
			case 1073742051:
				return FunctionsFactory_12.createTHEMEGUARD(stream, offset);
			case 1073742052:
				return FunctionsFactory_12.createCELLISTHEMED(stream, offset);
			case 1073742053:
				return FunctionsFactory_12.createTHEMERESTORE(stream, offset);
			case 1073742054:
				return FunctionsFactory_12.createEVALCELL(stream, offset);
			case 1073742055:
				return FunctionsFactory_12.createARG(stream, offset);
			case 1073742056:
				return createFONTTOID(stream, offset);
			case 1073742057:
				// The FunctionsFactory_14 builders get the same stream and token-start offset as
				// this class's builders. Any exception they throw leaves through the throws clause
				// of createFunction.
				return FunctionsFactory_14.createSHEETREF(stream, offset);
			case 1073742058:
				return FunctionsFactory_14.createBOUNDINGBOXRECT(stream, offset);
			case 1073742059:
				return FunctionsFactory_14.createBOUNDINGBOXDIST(stream, offset);
			case 1073742060:
				return FunctionsFactory_12.createMSOTINT(stream, offset);
			case 1073742061:
				return FunctionsFactory_12.createMSOSHADE(stream, offset);
			case 1073742062:
				return FunctionsFactory_14.createPATHLENGTH(stream, offset);
			case 1073742063:
				return FunctionsFactory_14.createPOINTALONGPATH(stream, offset);
			case 1073742064:
				return FunctionsFactory_14.createANGLEALONGPATH(stream, offset);
			case 1073742065:
				return FunctionsFactory_14.createNEARESTPOINTONPATH(stream, offset);
			case 1073742066:
				return FunctionsFactory_14.createDISTTOPATH(stream, offset);
			case 1073742068:
				return FunctionsFactory_14.createLISTMEMBERCOUNT(stream, offset);
			case 1073742069:
				return FunctionsFactory_14.createLISTORDER(stream, offset);
			case 1073742070:
				return FunctionsFactory_14.createCONTAINERCOUNT(stream, offset);
			case 1073742071:
				return FunctionsFactory_14.createCONTAINERMEMBERCOUNT(stream, offset);
			case 1073742073:
				return FunctionsFactory_14.createCALLOUTCOUNT(stream, offset);
			case 1073742075:
				return FunctionsFactory_14.createHASCATEGORY(stream, offset);
			case 1073742077:
				return FunctionsFactory_14.createIS1D(stream, offset);
			case 1073742090:
				return FunctionsFactory_14.createSEGMENTCOUNT(stream, offset);
			case 1073742091:
				return FunctionsFactory_14.createPATHSEGMENT(stream, offset);
			case 1073742092:
				return FunctionsFactory_14.createVERSION(stream, offset);
			case 1073742095:
				return FunctionsFactory_14.createTHEMEVAL(stream, offset);
			case 1073742096:
				return FunctionsFactory_14.createISTHEMED(stream, offset);
		}

		// An unrecognised code yields null, not an exception, so nothing here reports the unknown
		// token to the caller.
		return null;
	}

	/**
	 * Builders like this one ignore stream and offset and read nothing from the token, so the
	 * stream and by-name versions build the same class. Builders that declare throws Exception
	 * pass the stream on and parse the token there.
	 */
	public ExpressionItem createABS(byte[] stream, int offset)
	{
		return new AbsFunction();
	}

	/**
	 * In this class only createFuncOptArgs calls this, under the code the map gives for "ABS",
	 * 1073741839.
	 */
	public ExpressionItem createABS()
	{
		return new AbsFunction();
	}

	/**
	 * Reached from createFunction for code 1073741912 and, by name, through the ACOS entry. Both
	 * versions build c3i, and neither declares a checked exception.
	 */
	public ExpressionItem createACOS(byte[] stream, int offset)
	{
		return new c3i();
	}

	public ExpressionItem createACOS()
	{
		return new c3i();
	}

	/**
	 * The stream version parses from the token at offset and can throw while doing so. The
	 * no-argument version builds the same class without reading any stream.
	 */
	public ExpressionItem createAND(byte[] stream, int offset) throws Exception
	{
		// A constructor failure here becomes the result of createFunc or createOptArgs, since
		// nothing between this builder and them catches it.
		return new AndFunction(stream, offset);
	}

	/**
	 * Only the name path uses this, through the map entry AND with code 1073741853.
	 */
	public ExpressionItem createAND()
	{
		return new AndFunction();
	}

	/**
	 * Code 1073741917. The stream is ignored, so the token's bytes after the code have no effect
	 * on the object built.
	 */
	public ExpressionItem createANG360(byte[] stream, int offset)
	{
		return new Ang360Field();
	}

	public ExpressionItem createANG360()
	{
		return new Ang360Field();
	}

	/**
	 * ANGLETOLOC and ANGLETOPAR, codes 1073741988 and 1073741989, are built with no-argument
	 * constructors on either path.
	 */
	public ExpressionItem createANGLETOLOC(byte[] stream, int offset)
	{
		return new AngleToLocFunction();
	}

	public ExpressionItem createANGLETOLOC()
	{
		return new AngleToLocFunction();
	}

	public ExpressionItem createANGLETOPAR(byte[] stream, int offset)
	{
		return new AngleToParFunction();
	}

	public ExpressionItem createANGLETOPAR()
	{
		return new AngleToParFunction();
	}

	/**
	 * Code 1073741913 lies between ACOS at 1073741912 and ATAN at 1073741914, and none of the
	 * three reads the token.
	 */
	public ExpressionItem createASIN(byte[] stream, int offset)
	{
		return new AsinFunction();
	}

	public ExpressionItem createASIN()
	{
		return new AsinFunction();
	}

	/**
	 * Reached for code 1073741842 or the exact name ATAN2. "ATAN" reaches createATAN below
	 * instead.
	 */
	public ExpressionItem createATAN2(byte[] stream, int offset)
	{
		return new Atan2Function();
	}

	public ExpressionItem createATAN2()
	{
		return new Atan2Function();
	}

	public ExpressionItem createATAN(byte[] stream, int offset)
	{
		return new AtanFunction();
	}

	public ExpressionItem createATAN()
	{
		return new AtanFunction();
	}

	/**
	 * The four BIT builders, codes 1073741856 to 1073741859, all ignore the stream, so token bytes
	 * past the code play no part.
	 */
	public ExpressionItem createBITAND(byte[] stream, int offset)
	{
		return new BitAndFunction();
	}

	public ExpressionItem createBITAND()
	{
		return new BitAndFunction();
	}

	public ExpressionItem createBITNOT(byte[] stream, int offset)
	{
		return new BitNotFunction();
	}

	public ExpressionItem createBITNOT()
	{
		return new BitNotFunction();
	}

	public ExpressionItem createBITOR(byte[] stream, int offset)
	{
		return new BitOrFunction();
	}

	public ExpressionItem createBITOR()
	{
		return new BitOrFunction();
	}

	public ExpressionItem createBITXOR(byte[] stream, int offset)
	{
		return new BitXorFunction();
	}

	public ExpressionItem createBITXOR()
	{
		return new BitXorFunction();
	}

	/**
	 * Declares throws Exception because its constructor receives the token. createFunction and its
	 * two callers pass that exception on unchanged.
	 */
	public ExpressionItem createBKGPAGENAME(byte[] stream, int offset) throws Exception
	{
		return new BkgPageNameFunction(stream, offset);
	}

	/**
	 * None of the no-argument builders declares a checked exception, which is why
	 * createFuncOptArgs needs no throws clause.
	 */
	public ExpressionItem createBKGPAGENAME()
	{
		return new BkgPageNameFunction();
	}

	/**
	 * Code 1073742037. The stream version ignores its arguments, so both paths build the same
	 * class.
	 */
	public ExpressionItem createBLOB(byte[] stream, int offset)
	{
		return new BlobFunction();
	}

	public ExpressionItem createBLOB()
	{
		return new BlobFunction();
	}

	/**
	 * The RED, GREEN and BLUE builders, codes 1073741957 to 1073741959, read nothing from the
	 * token.
	 */
	public ExpressionItem createBLUE(byte[] stream, int offset)
	{
		return new BlueFunction();
	}

	public ExpressionItem createBLUE()
	{
		return new BlueFunction();
	}

	/**
	 * Code 1073742035. The token goes to BoundFunction's stream constructor unchanged, starting at
	 * its first byte.
	 */
	public ExpressionItem createBOUND(byte[] stream, int offset) throws Exception
	{
		return new BoundFunction(stream, offset);
	}

	public ExpressionItem createBOUND()
	{
		return new BoundFunction();
	}

	/**
	 * Code 1073741979. The token goes to the constructor, so a failure while building it surfaces
	 * from createFunc or createOptArgs.
	 */
	public ExpressionItem createCALLTHIS(byte[] stream, int offset) throws Exception
	{
		return new CallThisFunction(stream, offset);
	}

	public ExpressionItem createCALLTHIS()
	{
		return new CallThisFunction();
	}

	/**
	 * Property builders such as CATEGORY, COMPANY and CREATOR ignore the token on the stream path.
	 */
	public ExpressionItem createCATEGORY(byte[] stream, int offset)
	{
		return new CategoryFunction();
	}

	public ExpressionItem createCATEGORY()
	{
		return new CategoryFunction();
	}

	/**
	 * CEILING and FLOOR pass the token on, while INT, INTUP, ROUND and TRUNC do not.
	 */
	public ExpressionItem createCEILING(byte[] stream, int offset) throws Exception
	{
		return new CeilingFunction(stream, offset);
	}

	public ExpressionItem createCEILING()
	{
		return new CeilingFunction();
	}

	/**
	 * CHAR ignores the token, and so does UNICHAR at code 1073742038.
	 */
	public ExpressionItem createCHAR(byte[] stream, int offset)
	{
		return new CharFunction();
	}

	public ExpressionItem createCHAR()
	{
		return new CharFunction();
	}

	public ExpressionItem createCOMPANY(byte[] stream, int offset)
	{
		return new CompanyFunction();
	}

	public ExpressionItem createCOMPANY()
	{
		return new CompanyFunction();
	}

	/**
	 * Reached by code 1073741861 or the exact name COSH. "COS" resolves separately, to createCOS.
	 */
	public ExpressionItem createCOSH(byte[] stream, int offset)
	{
		return new l();
	}

	public ExpressionItem createCOSH()
	{
		return new l();
	}

	public ExpressionItem createCOS(byte[] stream, int offset)
	{
		return new p1y();
	}

	public ExpressionItem createCOS()
	{
		return new p1y();
	}

	public ExpressionItem createCREATOR(byte[] stream, int offset)
	{
		return new CreatorTag();
	}

	public ExpressionItem createCREATOR()
	{
		return new CreatorTag();
	}

	/**
	 * Code 1073741975. The stream path passes the token to CyFunction and can throw, while the
	 * name path cannot throw a checked exception.
	 */
	public ExpressionItem createCY(byte[] stream, int offset) throws Exception
	{
		return new CyFunction(stream, offset);
	}

	public ExpressionItem createCY()
	{
		return new CyFunction();
	}

	public ExpressionItem createDATA1(byte[] stream, int offset) throws Exception
	{
		return new Data1Field(stream, offset);
	}

	public ExpressionItem createDATA1()
	{
		return new Data1Field();
	}

	public ExpressionItem createDATA2(byte[] stream, int offset) throws Exception
	{
		return new Data2Field(stream, offset);
	}

	public ExpressionItem createDATA2()
	{
		return new Data2Field();
	}

	public ExpressionItem createDATA3(byte[] stream, int offset) throws Exception
	{
		return new Data3Field(stream, offset);
	}

	public ExpressionItem createDATA3()
	{
		return new Data3Field();
	}

	/**
	 * DATETIME, DATEVALUE and TIMEVALUE all take the token, while DATE and TIME ignore it. The
	 * name versions of all five take no arguments.
	 */
	public ExpressionItem createDATETIME(byte[] stream, int offset) throws Exception
	{
		return new DateTimeField(stream, offset);
	}

	public ExpressionItem createDATETIME()
	{
		return new DateTimeField();
	}

	public ExpressionItem createDATEVALUE(byte[] stream, int offset) throws Exception
	{
		return new DateValueField(stream, offset);
	}

	public ExpressionItem createDATEVALUE()
	{
		return new DateValueField();
	}

	public ExpressionItem createDATE(byte[] stream, int offset)
	{
		return new DateField();
	}

	public ExpressionItem createDATE()
	{
		return new DateField();
	}

	public ExpressionItem createDAYOFYEAR(byte[] stream, int offset) throws Exception
	{
		return new DayOfYearField(stream, offset);
	}

	public ExpressionItem createDAYOFYEAR()
	{
		return new DayOfYearField();
	}

	public ExpressionItem createDAY(byte[] stream, int offset) throws Exception
	{
		return new DayField(stream, offset);
	}

	public ExpressionItem createDAY()
	{
		return new DayField();
	}

	/**
	 * DECIMALSEP and LISTSEP, codes 1073742022 and 1073742012, build the same class on both paths.
	 */
	public ExpressionItem createDECIMALSEP(byte[] stream, int offset)
	{
		return new DecimalSepField();
	}

	public ExpressionItem createDECIMALSEP()
	{
		return new DecimalSepField();
	}

	public ExpressionItem createDEFAULTEVENT(byte[] stream, int offset)
	{
		return new DefaultEventField();
	}

	public ExpressionItem createDEFAULTEVENT()
	{
		return new DefaultEventField();
	}

	/**
	 * DEG and RAD, codes 1073741845 and 1073741844, ignore the token.
	 */
	public ExpressionItem createDEG(byte[] stream, int offset)
	{
		return new DegreeUnitField();
	}

	public ExpressionItem createDEG()
	{
		return new DegreeUnitField();
	}

	/**
	 * Code 1073741946. The whole token, from its first byte, goes to the constructor.
	 */
	public ExpressionItem createDEPENDSON(byte[] stream, int offset) throws Exception
	{
		return new DependsOnField(stream, offset);
	}

	public ExpressionItem createDEPENDSON()
	{
		return new DependsOnField();
	}

	public ExpressionItem createDESCRIPTION(byte[] stream, int offset)
	{
		return new DescriptionField();
	}

	public ExpressionItem createDESCRIPTION()
	{
		return new DescriptionField();
	}

	public ExpressionItem createDIRECTORY(byte[] stream, int offset)
	{
		return new DirectoryField();
	}

	public ExpressionItem createDIRECTORY()
	{
		return new DirectoryField();
	}

	/**
	 * The DOCCREATION, DOCLASTPRINT, DOCLASTEDIT and DOCLASTSAVE builders, codes 1073741990 to
	 * 1073741993, read nothing from the stream.
	 */
	public ExpressionItem createDOCCREATION(byte[] stream, int offset)
	{
		return new DocCreationField();
	}

	public ExpressionItem createDOCCREATION()
	{
		return new DocCreationField();
	}

	public ExpressionItem createDOCLASTEDIT(byte[] stream, int offset)
	{
		return new DocLastEditField();
	}

	public ExpressionItem createDOCLASTEDIT()
	{
		return new DocLastEditField();
	}

	public ExpressionItem createDOCLASTPRINT(byte[] stream, int offset)
	{
		return new DocLastPrintField();
	}

	public ExpressionItem createDOCLASTPRINT()
	{
		return new DocLastPrintField();
	}

	public ExpressionItem createDOCLASTSAVE(byte[] stream, int offset)
	{
		return new DocLastSaveField();
	}

	public ExpressionItem createDOCLASTSAVE()
	{
		return new DocLastSaveField();
	}

	public ExpressionItem createDOCMD(byte[] stream, int offset)
	{
		return new DocMdField();
	}

	public ExpressionItem createDOCMD()
	{
		return new DocMdField();
	}

	/**
	 * Code 1073741903, reached by name only through the exact key DOOLEVERB.
	 */
	public ExpressionItem createDOOLEVERB(byte[] stream, int offset)
	{
		return new DocOleVerbField();
	}

	public ExpressionItem createDOOLEVERB()
	{
		return new DocOleVerbField();
	}

	/**
	 * Code 1073741879. The code 1073741878 just below it has no case in either switch.
	 */
	public ExpressionItem createEVALTEXT(byte[] stream, int offset)
	{
		return new EvalTextFunction();
	}

	public ExpressionItem createEVALTEXT()
	{
		return new EvalTextFunction();
	}

	public ExpressionItem createFIELDPICTURE(byte[] stream, int offset)
	{
		return new FieldPictureFunction();
	}

	public ExpressionItem createFIELDPICTURE()
	{
		return new FieldPictureFunction();
	}

	public ExpressionItem createFILENAME(byte[] stream, int offset)
	{
		return new FileNameFunction();
	}

	public ExpressionItem createFILENAME()
	{
		return new FileNameFunction();
	}

	/**
	 * FIND, LEFT, RIGHT and SUBSTITUTE pass the token on, while LEN, MID, REPLACE, REPT and TRIM
	 * do not.
	 */
	public ExpressionItem createFIND(byte[] stream, int offset) throws Exception
	{
		return new FindFunction(stream, offset);
	}

	public ExpressionItem createFIND()
	{
		return new FindFunction();
	}

	public ExpressionItem createFLOOR(byte[] stream, int offset) throws Exception
	{
		return new FloorFunction(stream, offset);
	}

	public ExpressionItem createFLOOR()
	{
		return new FloorFunction();
	}

	public ExpressionItem createFONTTOID(byte[] stream, int offset)
	{
		return new FontToIdFunction();
	}

	public ExpressionItem createFONTTOID()
	{
		return new FontToIdFunction();
	}

	/**
	 * FORMATEX takes the token while FORMAT, code 1073741948, does not. Only the longer name's
	 * stream path can throw.
	 */
	public ExpressionItem createFORMATEX(byte[] stream, int offset) throws Exception
	{
		return new FormatExFunction(stream, offset);
	}

	public ExpressionItem createFORMATEX()
	{
		return new FormatExFunction();
	}

	public ExpressionItem createFORMAT(byte[] stream, int offset)
	{
		return new FormatFunction();
	}

	public ExpressionItem createFORMAT()
	{
		return new FormatFunction();
	}

	public ExpressionItem createFORMULAEXISTS(byte[] stream, int offset)
	{
		return new FormulaExistsFunction();
	}

	public ExpressionItem createFORMULAEXISTS()
	{
		return new FormulaExistsFunction();
	}

	public ExpressionItem createGOTOPAGE(byte[] stream, int offset)
	{
		return new GotoPageFunction();
	}

	public ExpressionItem createGOTOPAGE()
	{
		return new GotoPageFunction();
	}

	/**
	 * Code 1073741920. An exception during stream construction is not caught here.
	 */
	public ExpressionItem createGRAVITY(byte[] stream, int offset) throws Exception
	{
		return new GravityFunction(stream, offset);
	}

	public ExpressionItem createGRAVITY()
	{
		return new GravityFunction();
	}

	public ExpressionItem createGREEN(byte[] stream, int offset)
	{
		return new GreenFunction();
	}

	public ExpressionItem createGREEN()
	{
		return new GreenFunction();
	}

	/**
	 * Code 1073741889. The token is ignored on the stream path.
	 */
	public ExpressionItem createGUARD(byte[] stream, int offset)
	{
		return new GuardFunction();
	}

	public ExpressionItem createGUARD()
	{
		return new GuardFunction();
	}

	public ExpressionItem createHELP(byte[] stream, int offset)
	{
		return new HelpFunction();
	}

	public ExpressionItem createHELP()
	{
		return new HelpFunction();
	}

	public ExpressionItem createHOUR(byte[] stream, int offset) throws Exception
	{
		return new HourFunction(stream, offset);
	}

	public ExpressionItem createHOUR()
	{
		return new HourFunction();
	}

	/**
	 * HSL and RGB, codes 1073741956 and 1073741955, ignore the token, as do HUE, SAT and LUM.
	 */
	public ExpressionItem createHSL(byte[] stream, int offset)
	{
		return new HslFunction();
	}

	public ExpressionItem createHSL()
	{
		return new HslFunction();
	}

	public ExpressionItem createHUE(byte[] stream, int offset)
	{
		return new HueFunction();
	}

	public ExpressionItem createHUE()
	{
		return new HueFunction();
	}

	/**
	 * HYPERLINKBASE ignores the stream and HYPERLINK below takes it. The two names are separate
	 * exact keys.
	 */
	public ExpressionItem createHYPERLINKBASE(byte[] stream, int offset)
	{
		return new HyperlinkBaseFunction();
	}

	public ExpressionItem createHYPERLINKBASE()
	{
		return new HyperlinkBaseFunction();
	}

	public ExpressionItem createHYPERLINK(byte[] stream, int offset) throws Exception
	{
		return new HyperlinkFunction(stream, offset);
	}

	public ExpressionItem createHYPERLINK()
	{
		return new HyperlinkFunction();
	}

	/**
	 * The byte at offset is masked with 0xFF so it compares as a value from 0 to 255. Without the
	 * mask, a byte of 129 reads as -127 and would never match. Any other leading token yields a
	 * b7e, a different class from the q46 that createID() returns.
	 */
	public ExpressionItem createID(byte[] stream, int offset) throws Exception
	{
		// only tokens 123 and 129 carry arguments for ID
		if (((stream[offset]&0xFF) == 123) || ((stream[offset]&0xFF) == 129))
			return new q46(stream, offset);
		else
			return new b7e();
	}

	/**
	 * Always builds q46, never the b7e the stream version returns for other leading tokens.
	 */
	public ExpressionItem createID()
	{
		return new q46();
	}

	/**
	 * Code 1073741846. The stream path builds IfFunction without reading the token, the same way
	 * the name path does.
	 */
	public ExpressionItem createIF(byte[] stream, int offset)
	{
		return new IfFunction();
	}

	public ExpressionItem createIF()
	{
		return new IfFunction();
	}

	/**
	 * INDEX and LOOKUP, codes 1073741952 and 1073741951, both hand the token to their
	 * constructors.
	 */
	public ExpressionItem createINDEX(byte[] stream, int offset) throws Exception
	{
		return new IndexFunction(stream, offset);
	}

	public ExpressionItem createINDEX()
	{
		return new IndexFunction();
	}

	/**
	 * INTERSECTX and INTERSECTY, codes 1073741981 and 1073741982, ignore the token.
	 */
	public ExpressionItem createINTERSECTX(byte[] stream, int offset)
	{
		return new IntersectXFunction();
	}

	public ExpressionItem createINTERSECTX()
	{
		return new IntersectXFunction();
	}

	public ExpressionItem createINTERSECTY(byte[] stream, int offset)
	{
		return new IntersectYFunction();
	}

	public ExpressionItem createINTERSECTY()
	{
		return new IntersectYFunction();
	}

	public ExpressionItem createINTUP(byte[] stream, int offset)
	{
		return new IntUpFunction();
	}

	public ExpressionItem createINTUP()
	{
		return new IntUpFunction();
	}

	public ExpressionItem createINT(byte[] stream, int offset)
	{
		return new IntFunction();
	}

	public ExpressionItem createINT()
	{
		return new IntFunction();
	}

	/**
	 * The four ISERR builders, codes 1073741907 to 1073741910, all ignore the token. Code
	 * 1073741911 after them has no case.
	 */
	public ExpressionItem createISERRNA(byte[] stream, int offset)
	{
		return new IsErrNaFunction();
	}

	public ExpressionItem createISERRNA()
	{
		return new IsErrNaFunction();
	}

	public ExpressionItem createISERROR(byte[] stream, int offset)
	{
		return new IsErrorFunction();
	}

	public ExpressionItem createISERROR()
	{
		return new IsErrorFunction();
	}

	public ExpressionItem createISERRVALUE(byte[] stream, int offset)
	{
		return new IsErrValueFunction();
	}

	public ExpressionItem createISERRVALUE()
	{
		return new IsErrValueFunction();
	}

	public ExpressionItem createISERR(byte[] stream, int offset)
	{
		return new IsErrFunction();
	}

	public ExpressionItem createISERR()
	{
		return new IsErrFunction();
	}

	public ExpressionItem createKEYWORDS(byte[] stream, int offset)
	{
		return new KeywordsFunction();
	}

	public ExpressionItem createKEYWORDS()
	{
		return new KeywordsFunction();
	}

	public ExpressionItem createLEFT(byte[] stream, int offset) throws Exception
	{
		return new LeftFunction(stream, offset);
	}

	public ExpressionItem createLEFT()
	{
		return new LeftFunction();
	}

	public ExpressionItem createLEN(byte[] stream, int offset)
	{
		return new LenFunction();
	}

	public ExpressionItem createLEN()
	{
		return new LenFunction();
	}

	public ExpressionItem createLISTSEP(byte[] stream, int offset)
	{
		return new ListSepFunction();
	}

	public ExpressionItem createLISTSEP()
	{
		return new ListSepFunction();
	}

	/**
	 * LN and LOG10, codes 1073741866 and 1073741867, ignore the token.
	 */
	public ExpressionItem createLN(byte[] stream, int offset)
	{
		return new LnFunction();
	}

	public ExpressionItem createLN()
	{
		return new LnFunction();
	}

	/**
	 * LOCALFORMULAEXISTS and FORMULAEXISTS, codes 1073742025 and 1073742024, both ignore the
	 * token.
	 */
	public ExpressionItem createLOCALFORMULAEXISTS(byte[] stream, int offset)
	{
		return new LocalFormulaExistsFunction();
	}

	public ExpressionItem createLOCALFORMULAEXISTS()
	{
		return new LocalFormulaExistsFunction();
	}

	public ExpressionItem createLOCTOLOC(byte[] stream, int offset)
	{
		return new LocToLocFunction();
	}

	public ExpressionItem createLOCTOLOC()
	{
		return new LocToLocFunction();
	}

	public ExpressionItem createLOCTOPAR(byte[] stream, int offset)
	{
		return new LocToParFunction();
	}

	public ExpressionItem createLOCTOPAR()
	{
		return new LocToParFunction();
	}

	public ExpressionItem createLOC(byte[] stream, int offset)
	{
		return new LocFunction();
	}

	public ExpressionItem createLOC()
	{
		return new LocFunction();
	}

	public ExpressionItem createLOG10(byte[] stream, int offset)
	{
		return new Log10Function();
	}

	public ExpressionItem createLOG10()
	{
		return new Log10Function();
	}

	public ExpressionItem createLOOKUP(byte[] stream, int offset) throws Exception
	{
		return new LookupFunction(stream, offset);
	}

	public ExpressionItem createLOOKUP()
	{
		return new LookupFunction();
	}

	/**
	 * LOWER and UPPER, codes 1073741977 and 1073741976, read nothing from the stream.
	 */
	public ExpressionItem createLOWER(byte[] stream, int offset)
	{
		return new LowerFunction();
	}

	public ExpressionItem createLOWER()
	{
		return new LowerFunction();
	}

	public ExpressionItem createLUM(byte[] stream, int offset)
	{
		return new LumFunction();
	}

	public ExpressionItem createLUM()
	{
		return new LumFunction();
	}

	public ExpressionItem createMAGNITUDE(byte[] stream, int offset)
	{
		return new MagnitudeFunction();
	}

	public ExpressionItem createMAGNITUDE()
	{
		return new MagnitudeFunction();
	}

	public ExpressionItem createMANAGER(byte[] stream, int offset)
	{
		return new ManagerFunction();
	}

	public ExpressionItem createMANAGER()
	{
		return new ManagerFunction();
	}

	/**
	 * MASTERNAME and NAME, codes 1073742017 and 1073742016, take the token, and TYPE and TYPEDESC
	 * do too.
	 */
	public ExpressionItem createMASTERNAME(byte[] stream, int offset) throws Exception
	{
		return new MasterNameFunction(stream, offset);
	}

	public ExpressionItem createMASTERNAME()
	{
		return new MasterNameFunction();
	}

	public ExpressionItem createMAX(byte[] stream, int offset) throws Exception
	{
		return new MaxFunction(stream, offset);
	}

	public ExpressionItem createMAX()
	{
		return new MaxFunction();
	}

	public ExpressionItem createMID(byte[] stream, int offset)
	{
		return new MidFunction();
	}

	public ExpressionItem createMID()
	{
		return new MidFunction();
	}

	public ExpressionItem createMINUTE(byte[] stream, int offset) throws Exception
	{
		return new MinuteFunction(stream, offset);
	}

	public ExpressionItem createMINUTE()
	{
		return new MinuteFunction();
	}

	public ExpressionItem createMIN(byte[] stream, int offset) throws Exception
	{
		return new MinFunction(stream, offset);
	}

	public ExpressionItem createMIN()
	{
		return new MinFunction();
	}

	/**
	 * MODULUS, code 1073741922, ignores the token. _MOD at 1073741886 is a separate key with its
	 * own builder.
	 */
	public ExpressionItem createMODULUS(byte[] stream, int offset)
	{
		return new ModulusFunction();
	}

	public ExpressionItem createMODULUS()
	{
		return new ModulusFunction();
	}

	public ExpressionItem createMONTH(byte[] stream, int offset) throws Exception
	{
		return new MonthFunction(stream, offset);
	}

	public ExpressionItem createMONTH()
	{
		return new MonthFunction();
	}

	public ExpressionItem createNAME(byte[] stream, int offset) throws Exception
	{
		return new NameFunction(stream, offset);
	}

	public ExpressionItem createNAME()
	{
		return new NameFunction();
	}

	public ExpressionItem createNA(byte[] stream, int offset)
	{
		return new NaFunction();
	}

	public ExpressionItem createNA()
	{
		return new NaFunction();
	}

	public ExpressionItem createNOT(byte[] stream, int offset)
	{
		return new NotFunction();
	}

	public ExpressionItem createNOT()
	{
		return new NotFunction();
	}

	public ExpressionItem createNOW(byte[] stream, int offset)
	{
		return new NowFunction();
	}

	public ExpressionItem createNOW()
	{
		return new NowFunction();
	}

	/**
	 * Code 1073741985. The token goes to NurbsFunction's stream constructor.
	 */
	public ExpressionItem createNURBS(byte[] stream, int offset) throws Exception
	{
		return new NurbsFunction(stream, offset);
	}

	public ExpressionItem createNURBS()
	{
		return new NurbsFunction();
	}

	/**
	 * OPENFILE at 1073741947 and the three OPEN...WIN builders at 1073741900 to 1073741902 all
	 * ignore the token.
	 */
	public ExpressionItem createOPENFILE(byte[] stream, int offset)
	{
		return new OpenFileFunction();
	}

	public ExpressionItem createOPENFILE()
	{
		return new OpenFileFunction();
	}

	public ExpressionItem createOPENGROUPWIN(byte[] stream, int offset)
	{
		return new OpenGroupWinFunction();
	}

	public ExpressionItem createOPENGROUPWIN()
	{
		return new OpenGroupWinFunction();
	}

	public ExpressionItem createOPENSHEETWIN(byte[] stream, int offset)
	{
		return new OpenSheetWinFunction();
	}

	public ExpressionItem createOPENSHEETWIN()
	{
		return new OpenSheetWinFunction();
	}

	public ExpressionItem createOPENTEXTWIN(byte[] stream, int offset)
	{
		return new OpenTextWinFunction();
	}

	public ExpressionItem createOPENTEXTWIN()
	{
		return new OpenTextWinFunction();
	}

	/**
	 * Code 1073741854, next to AND at 1073741853. Like AND, it passes the token on.
	 */
	public ExpressionItem createOR(byte[] stream, int offset) throws Exception
	{
		return new OrFunction(stream, offset);
	}

	public ExpressionItem createOR()
	{
		return new OrFunction();
	}

	public ExpressionItem createPAGECOUNT(byte[] stream, int offset)
	{
		return new PageCountFunction();
	}

	public ExpressionItem createPAGECOUNT()
	{
		return new PageCountFunction();
	}

	public ExpressionItem createPAGENAME(byte[] stream, int offset) throws Exception
	{
		return new PageNameFunction(stream, offset);
	}

	public ExpressionItem createPAGENAME()
	{
		return new PageNameFunction();
	}

	public ExpressionItem createPAGENUMBER(byte[] stream, int offset)
	{
		return new PageNumberFunction();
	}

	public ExpressionItem createPAGENUMBER()
	{
		return new PageNumberFunction();
	}

	/**
	 * Code 1073741875. PAR and REF both ignore the token.
	 */
	public ExpressionItem createPAR(byte[] stream, int offset)
	{
		return new ParFunction();
	}

	public ExpressionItem createPAR()
	{
		return new ParFunction();
	}

	/**
	 * Code 1073741843. PiFunction is built the same way on both paths, with nothing read.
	 */
	public ExpressionItem createPI(byte[] stream, int offset)
	{
		return new PiFunction();
	}

	public ExpressionItem createPI()
	{
		return new PiFunction();
	}

	/**
	 * Code 1073741953. Unlike DOCMD at 1073741954, this builder passes the token on.
	 */
	public ExpressionItem createPLAYSOUND(byte[] stream, int offset) throws Exception
	{
		return new PlaySoundFunction(stream, offset);
	}

	public ExpressionItem createPLAYSOUND()
	{
		return new PlaySoundFunction();
	}

	/**
	 * PNT, PNTX and PNTY, codes 1073741835 to 1073741837, ignore the token.
	 */
	public ExpressionItem createPNTX(byte[] stream, int offset)
	{
		return new PntXFunction();
	}

	public ExpressionItem createPNTX()
	{
		return new PntXFunction();
	}

	public ExpressionItem createPNTY(byte[] stream, int offset)
	{
		return new PntYFunction();
	}

	public ExpressionItem createPNTY()
	{
		return new PntYFunction();
	}

	public ExpressionItem createPNT(byte[] stream, int offset)
	{
		return new PntFunction();
	}

	public ExpressionItem createPNT()
	{
		return new PntFunction();
	}

	/**
	 * The stream version parses the token, while the by-name version below is the only builder in
	 * this class that passes fixed values to its constructor.
	 */
	public ExpressionItem createPOLYLINE(byte[] stream, int offset) throws Exception
	{
		return new PolylineFunction(stream, offset);
	}

	public ExpressionItem createPOLYLINE()
	{
		// The third argument equals the POLYLINE code put in the map, 1073741983. The stream
		// version takes its values from the token instead.
		return new PolylineFunction(9, "POLYLINE", 1073741983);
	}

	/**
	 * Code 1073741840. POW and SQRT ignore the token.
	 */
	public ExpressionItem createPOW(byte[] stream, int offset)
	{
		return new PowFunction();
	}

	public ExpressionItem createPOW()
	{
		return new PowFunction();
	}

	public ExpressionItem createQUEUEMARKEREVENT(byte[] stream, int offset)
	{
		return new QueueMarkerEventFunction();
	}

	public ExpressionItem createQUEUEMARKEREVENT()
	{
		return new QueueMarkerEventFunction();
	}

	public ExpressionItem createRAD(byte[] stream, int offset)
	{
		return new RadFunction();
	}

	public ExpressionItem createRAD()
	{
		return new RadFunction();
	}

	/**
	 * RAND ignores the token, so a RAND from a stream and one built by name come from the same
	 * no-argument constructor.
	 */
	public ExpressionItem createRAND(byte[] stream, int offset)
	{
		return new RandFunction();
	}

	public ExpressionItem createRAND()
	{
		return new RandFunction();
	}

	public ExpressionItem createRECTSECT(byte[] stream, int offset)
	{
		return new RectSectFunction();
	}

	public ExpressionItem createRECTSECT()
	{
		return new RectSectFunction();
	}

	public ExpressionItem createRED(byte[] stream, int offset)
	{
		return new RedFunction();
	}

	public ExpressionItem createRED()
	{
		return new RedFunction();
	}

	public ExpressionItem createREF(byte[] stream, int offset)
	{
		return new RefFunction();
	}

	public ExpressionItem createREF()
	{
		return new RefFunction();
	}

	public ExpressionItem createREPLACE(byte[] stream, int offset)
	{
		return new ReplaceFunction();
	}

	public ExpressionItem createREPLACE()
	{
		return new ReplaceFunction();
	}

	public ExpressionItem createREPT(byte[] stream, int offset)
	{
		return new ReptFunction();
	}

	public ExpressionItem createREPT()
	{
		return new ReptFunction();
	}

	/**
	 * Code 1073742039. The token is ignored.
	 */
	public ExpressionItem createREWIDEN(byte[] stream, int offset)
	{
		return new RewidenFunction();
	}

	public ExpressionItem createREWIDEN()
	{
		return new RewidenFunction();
	}

	public ExpressionItem createRGB(byte[] stream, int offset)
	{
		return new RgbFunction();
	}

	public ExpressionItem createRGB()
	{
		return new RgbFunction();
	}

	public ExpressionItem createRIGHT(byte[] stream, int offset) throws Exception
	{
		return new RightFunction(stream, offset);
	}

	public ExpressionItem createRIGHT()
	{
		return new RightFunction();
	}

	public ExpressionItem createROUND(byte[] stream, int offset)
	{
		return new RoundFunction();
	}

	public ExpressionItem createROUND()
	{
		return new RoundFunction();
	}

	/**
	 * RUNADDON and RUNADDONWARGS ignore the token, while RUNMACRO, code 1073742023, passes it on.
	 */
	public ExpressionItem createRUNADDONWARGS(byte[] stream, int offset)
	{
		return new RunAddonWArgsFunction();
	}

	public ExpressionItem createRUNADDONWARGS()
	{
		return new RunAddonWArgsFunction();
	}

	public ExpressionItem createRUNADDON(byte[] stream, int offset)
	{
		return new RunAddonFunction();
	}

	public ExpressionItem createRUNADDON()
	{
		return new RunAddonFunction();
	}

	public ExpressionItem createRUNMACRO(byte[] stream, int offset) throws Exception
	{
		return new RunMacroFunction(stream, offset);
	}

	public ExpressionItem createRUNMACRO()
	{
		return new RunMacroFunction();
	}

	public ExpressionItem createSAT(byte[] stream, int offset)
	{
		return new SatFunction();
	}

	public ExpressionItem createSAT()
	{
		return new SatFunction();
	}

	public ExpressionItem createSECOND(byte[] stream, int offset) throws Exception
	{
		return new SecondFunction(stream, offset);
	}

	public ExpressionItem createSECOND()
	{
		return new SecondFunction();
	}

	public ExpressionItem createSETATREFEVAL(byte[] stream, int offset)
	{
		return new SetAtRefEvalFunction();
	}

	public ExpressionItem createSETATREFEVAL()
	{
		return new SetAtRefEvalFunction();
	}

	public ExpressionItem createSETATREFEXPR(byte[] stream, int offset) throws Exception
	{
		return new SetAtRefExprFunction(stream, offset);
	}

	public ExpressionItem createSETATREFEXPR()
	{
		return new SetAtRefExprFunction();
	}

	public ExpressionItem createSETATREF(byte[] stream, int offset) throws Exception
	{
		return new SetAtRefFunction(stream, offset);
	}

	public ExpressionItem createSETATREF()
	{
		return new SetAtRefFunction();
	}

	/**
	 * Code 1073741950. SETF ignores the token, although SETATREF and SETATREFEXPR take theirs.
	 */
	public ExpressionItem createSETF(byte[] stream, int offset)
	{
		return new SetfFunction();
	}

	public ExpressionItem createSETF()
	{
		return new SetfFunction();
	}

	public ExpressionItem createSHADE(byte[] stream, int offset)
	{
		return new ShadeFunction();
	}

	public ExpressionItem createSHADE()
	{
		return new ShadeFunction();
	}

	/**
	 * Code 1073742021. The token is passed on, so this stream build can throw.
	 */
	public ExpressionItem createSHAPETEXT(byte[] stream, int offset) throws Exception
	{
		return new ShapeTextFunction(stream, offset);
	}

	public ExpressionItem createSHAPETEXT()
	{
		return new ShapeTextFunction();
	}

	/**
	 * SIGN, code 1073741915, takes the token, unlike ASIN, ATAN and INTUP on either side of it.
	 */
	public ExpressionItem createSIGN(byte[] stream, int offset) throws Exception
	{
		return new SignFunction(stream, offset);
	}

	public ExpressionItem createSIGN()
	{
		return new SignFunction();
	}

	/**
	 * The SIN, SINH, TAN and TANH builders, codes 1073741862 to 1073741865, ignore the token, and
	 * so do COS and COSH at 1073741860 and 1073741861.
	 */
	public ExpressionItem createSINH(byte[] stream, int offset)
	{
		return new SinhFunction();
	}

	public ExpressionItem createSINH()
	{
		return new SinhFunction();
	}

	public ExpressionItem createSIN(byte[] stream, int offset)
	{
		return new SinFunction();
	}

	public ExpressionItem createSIN()
	{
		return new SinFunction();
	}

	public ExpressionItem createSQRT(byte[] stream, int offset)
	{
		return new SqrtFunction();
	}

	public ExpressionItem createSQRT()
	{
		return new SqrtFunction();
	}

	/**
	 * STRSAMEEX ignores the token, while STRSAME, code 1073742019, passes it on.
	 */
	public ExpressionItem createSTRSAMEEX(byte[] stream, int offset)
	{
		return new StrSameExFunction();
	}

	public ExpressionItem createSTRSAMEEX()
	{
		return new StrSameExFunction();
	}

	public ExpressionItem createSTRSAME(byte[] stream, int offset) throws Exception
	{
		return new StrSameFunction(stream, offset);
	}

	public ExpressionItem createSTRSAME()
	{
		return new StrSameFunction();
	}

	public ExpressionItem createSUBJECT(byte[] stream, int offset)
	{
		return new SubjectFunction();
	}

	public ExpressionItem createSUBJECT()
	{
		return new SubjectFunction();
	}

	public ExpressionItem createSUBSTITUTE(byte[] stream, int offset) throws Exception
	{
		return new SubstituteFunction(stream, offset);
	}

	public ExpressionItem createSUBSTITUTE()
	{
		return new SubstituteFunction();
	}

	/**
	 * Code 1073741832. The token goes to y7k's stream constructor, and anything it throws leaves
	 * through createFunction.
	 */
	public ExpressionItem createSUM(byte[] stream, int offset) throws Exception
	{
		return new y7k(stream, offset);
	}

	public ExpressionItem createSUM()
	{
		return new y7k();
	}

	public ExpressionItem createTANH(byte[] stream, int offset)
	{
		return new TanhFunction();
	}

	public ExpressionItem createTANH()
	{
		return new TanhFunction();
	}

	public ExpressionItem createTAN(byte[] stream, int offset)
	{
		return new TanFunction();
	}

	public ExpressionItem createTAN()
	{
		return new TanFunction();
	}

	/**
	 * TEXTHEIGHT ignores the token, while TEXTWIDTH, code 1073741869, passes it on.
	 */
	public ExpressionItem createTEXTHEIGHT(byte[] stream, int offset)
	{
		return new TextHeightFunction();
	}

	public ExpressionItem createTEXTHEIGHT()
	{
		return new TextHeightFunction();
	}

	public ExpressionItem createTEXTWIDTH(byte[] stream, int offset) throws Exception
	{
		return new TextWidthFunction(stream, offset);
	}

	public ExpressionItem createTEXTWIDTH()
	{
		return new TextWidthFunction();
	}

	public ExpressionItem createTIMEVALUE(byte[] stream, int offset) throws Exception
	{
		return new TimeValueFunction(stream, offset);
	}

	public ExpressionItem createTIMEVALUE()
	{
		return new TimeValueFunction();
	}

	public ExpressionItem createTIME(byte[] stream, int offset)
	{
		return new TimeFunction();
	}

	public ExpressionItem createTIME()
	{
		return new TimeFunction();
	}

	public ExpressionItem createTINT(byte[] stream, int offset)
	{
		return new TintFunction();
	}

	public ExpressionItem createTINT()
	{
		return new TintFunction();
	}

	public ExpressionItem createTITLE(byte[] stream, int offset)
	{
		return new TitleFunction();
	}

	public ExpressionItem createTITLE()
	{
		return new TitleFunction();
	}

	public ExpressionItem createTRIM(byte[] stream, int offset)
	{
		return new TrimFunction();
	}

	public ExpressionItem createTRIM()
	{
		return new TrimFunction();
	}

	public ExpressionItem createTRUNC(byte[] stream, int offset)
	{
		return new TruncFunction();
	}

	public ExpressionItem createTRUNC()
	{
		return new TruncFunction();
	}

	public ExpressionItem createTYPEDESC(byte[] stream, int offset) throws Exception
	{
		return new TypeDescFunction(stream, offset);
	}

	public ExpressionItem createTYPEDESC()
	{
		return new TypeDescFunction();
	}

	public ExpressionItem createTYPE(byte[] stream, int offset) throws Exception
	{
		return new TypeFunction(stream, offset);
	}

	public ExpressionItem createTYPE()
	{
		return new TypeFunction();
	}

	public ExpressionItem createUNICHAR(byte[] stream, int offset)
	{
		return new UniCharFunction();
	}

	public ExpressionItem createUNICHAR()
	{
		return new UniCharFunction();
	}

	public ExpressionItem createUPPER(byte[] stream, int offset)
	{
		return new UpperFunction();
	}

	public ExpressionItem createUPPER()
	{
		return new UpperFunction();
	}

	/**
	 * Code 1073741924. The code 1073741923 just below it has no case.
	 */
	public ExpressionItem createUSERUI(byte[] stream, int offset)
	{
		return new UserUiFunction();
	}

	public ExpressionItem createUSERUI()
	{
		return new UserUiFunction();
	}

	/**
	 * Code 1073741963. The token goes to UseFunction's stream constructor.
	 */
	public ExpressionItem createUSE(byte[] stream, int offset) throws Exception
	{
		return new UseFunction(stream, offset);
	}

	public ExpressionItem createUSE()
	{
		return new UseFunction();
	}

	public ExpressionItem createWEEKDAY(byte[] stream, int offset) throws Exception
	{
		return new WeekdayFunction(stream, offset);
	}

	public ExpressionItem createWEEKDAY()
	{
		return new WeekdayFunction();
	}

	/**
	 * Code 1073741970. YearValue is built on both paths, and only the stream path hands it the
	 * token.
	 */
	public ExpressionItem createYEAR(byte[] stream, int offset) throws Exception
	{
		return new YearValue(stream, offset);
	}

	public ExpressionItem createYEAR()
	{
		return new YearValue();
	}

	/**
	 * The underscore builders, from _XFTRIGGER through _UCON_D3, all ignore the token, so each
	 * builds the same class on both paths.
	 */
	public ExpressionItem create_XFTRIGGER(byte[] stream, int offset)
	{
		return new XfTriggerConstant();
	}

	public ExpressionItem create_XFTRIGGER()
	{
		return new XfTriggerConstant();
	}

	public ExpressionItem create_WALKGLUE(byte[] stream, int offset)
	{
		return new WalkGlueConstant();
	}

	public ExpressionItem create_WALKGLUE()
	{
		return new WalkGlueConstant();
	}

	public ExpressionItem create_MOD(byte[] stream, int offset)
	{
		return new ModConstant();
	}

	public ExpressionItem create_MOD()
	{
		return new ModConstant();
	}

	/**
	 * Code 1073741874, reachable by name only as "_MARKER", with the underscore.
	 */
	public ExpressionItem create_MARKER(byte[] stream, int offset)
	{
		return new MarkerConstant();
	}

	public ExpressionItem create_MARKER()
	{
		return new MarkerConstant();
	}

	public ExpressionItem create_ELLIPSE_THETA(byte[] stream, int offset)
	{
		return new EllipseThetaConstant();
	}

	public ExpressionItem create_ELLIPSE_THETA()
	{
		return new EllipseThetaConstant();
	}

	public ExpressionItem create_ELLIPSE_ECC(byte[] stream, int offset)
	{
		return new EllipseEccentricityConstant();
	}

	public ExpressionItem create_ELLIPSE_ECC()
	{
		return new EllipseEccentricityConstant();
	}

	/**
	 * _UCON_BEGTYP and _UCON_ENDTYP use codes 1073741934 and 1073741935, while _UCON_GEOTYP sits
	 * apart at 1073741944.
	 */
	public ExpressionItem create_UCON_BEGTYP(byte[] stream, int offset)
	{
		return new UconBegTypeConstant();
	}

	public ExpressionItem create_UCON_BEGTYP()
	{
		return new UconBegTypeConstant();
	}

	public ExpressionItem create_UCON_ENDTYP(byte[] stream, int offset)
	{
		return new UconEndTypeConstant();
	}

	public ExpressionItem create_UCON_ENDTYP()
	{
		return new UconEndTypeConstant();
	}

	public ExpressionItem create_UCON_GEOTYP(byte[] stream, int offset)
	{
		return new UconGeoTypeConstant();
	}

	public ExpressionItem create_UCON_GEOTYP()
	{
		return new UconGeoTypeConstant();
	}

	public ExpressionItem create_UCON_SIMPLE(byte[] stream, int offset)
	{
		return new UconSimpleConstant();
	}

	public ExpressionItem create_UCON_SIMPLE()
	{
		return new UconSimpleConstant();
	}

	public ExpressionItem create_UCON_X1(byte[] stream, int offset)
	{
		return new UconX1Constant();
	}

	public ExpressionItem create_UCON_X1()
	{
		return new UconX1Constant();
	}

	public ExpressionItem create_UCON_Y1(byte[] stream, int offset)
	{
		return new UconY1Constant();
	}

	public ExpressionItem create_UCON_Y1()
	{
		return new UconY1Constant();
	}

	public ExpressionItem create_UCON_C1(byte[] stream, int offset)
	{
		return new UconC1Constant();
	}

	public ExpressionItem create_UCON_C1()
	{
		return new UconC1Constant();
	}

	public ExpressionItem create_UCON_D1(byte[] stream, int offset)
	{
		return new UconD1Constant();
	}

	public ExpressionItem create_UCON_D1()
	{
		return new UconD1Constant();
	}

	public ExpressionItem create_UCON_X2(byte[] stream, int offset)
	{
		return new UconX2Constant();
	}

	public ExpressionItem create_UCON_X2()
	{
		return new UconX2Constant();
	}

	public ExpressionItem create_UCON_Y2(byte[] stream, int offset)
	{
		return new UconY2Constant();
	}

	public ExpressionItem create_UCON_Y2()
	{
		return new UconY2Constant();
	}

	public ExpressionItem create_UCON_C2(byte[] stream, int offset)
	{
		return new UconC2Constant();
	}

	public ExpressionItem create_UCON_C2()
	{
		return new UconC2Constant();
	}

	public ExpressionItem create_UCON_D2(byte[] stream, int offset)
	{
		return new UconD2Constant();
	}

	public ExpressionItem create_UCON_D2()
	{
		return new UconD2Constant();
	}

	public ExpressionItem create_UCON_X3(byte[] stream, int offset)
	{
		return new UconX3Constant();
	}

	public ExpressionItem create_UCON_X3()
	{
		return new UconX3Constant();
	}

	public ExpressionItem create_UCON_Y3(byte[] stream, int offset)
	{
		return new UconY3Constant();
	}

	public ExpressionItem create_UCON_Y3()
	{
		return new UconY3Constant();
	}

	public ExpressionItem create_UCON_C3(byte[] stream, int offset)
	{
		return new UconC3Constant();
	}

	public ExpressionItem create_UCON_C3()
	{
		return new UconC3Constant();
	}

	/**
	 * Code 1073741941. A new function needs a builder pair like this one, a case in each switch,
	 * and a map entry if it is to resolve by name.
	 */
	public ExpressionItem create_UCON_D3(byte[] stream, int offset)
	{
		return new UconD3Constant();
	}

	public ExpressionItem create_UCON_D3()
	{
		return new UconD3Constant();
	}

}
