/*
 * Classifies an HTTP client from its User-Agent string and exposes per-client tweaks used when
 * generating HTML. fromUserAgentString tries each subclass's regular expression in a fixed order
 * and builds the first match, passing in the Matcher so the constructor can read the version
 * groups; with no match or a null string it returns the base class. The base constructor sets the
 * platform flags from a lowercased copy of the agent. Subclasses override the sizing, naming,
 * separator and style hooks, which default to neutral values.
 */
package com.welvitro.html;

import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;

public class Browser
{
	private static class HTTPUnit extends Browser
	{
		/**
		 * Matching is case-sensitive, so only a lowercase httpunit/ token followed by two numbers
		 * is recognised.
		 */
		public static final Pattern userAgentPattern = Pattern.compile("\\bhttpunit/(\\d+)\\.(\\d+)\\b");
		
		public HTTPUnit(String agent, Matcher ieMatcher)
		{
			super(agent);
			// Integer.parseInt throws NumberFormatException if a digit group is too large for an
			// int.
			this.majorVersion = Integer.parseInt(ieMatcher.group(1));
			this.minorVersion = Integer.parseInt(ieMatcher.group(2));
		}
		
		@Override public String toString()
		{
			return "HTTPUnit " + this.majorVersion + "." + this.minorVersion;
		}
		
		@Override public boolean jsSupportsScrollTo()
		{
			return false;
		}
		
		/**
		 * Emits an id attribute, like IE, instead of the base name attribute.
		 */
		@Override public String getNameHtml(String name)
		{
			return "id=\"" + ESAPI.encoder().encodeForHTML(name) + "\"";
		}

		private int majorVersion;
		private int minorVersion;
	}

	public static class IE extends Browser
	{
		public static final Pattern userAgentPattern = Pattern.compile("\\bMSIE\\s*(\\d+)\\.(\\d+)\\b");

		/**
		 * Runs after Browser's constructor, which has already set platformWindows and platformUnix
		 * from the agent text.
		 */
		public IE(String userAgent, Matcher ieMatcher)
		{
			super(userAgent);
			this.majorVersion = NumberUtils.parseInteger(ieMatcher.group(1), 0);
			this.minorVersion = NumberUtils.parseInteger(ieMatcher.group(2), 0);

			// assume Windows unless the user agent string names another platform
			if (!platformWindows && !platformUnix)
				platformWindows = true;
		}

		@Override public String toString()
		{
			return "IE " + this.majorVersion + "." + this.minorVersion;
		}

		/**
		 * Example: a request for 40 columns yields 41.
		 */
		@Override public int getColumnsForTextInput(int desiredCols)
		{
			return desiredCols + 1;
		}

		/**
		 * Example: a request for 80 columns yields 82.
		 */
		@Override public int getColumnsForTextArea(int desiredCols)
		{
			return desiredCols + 2;
		}

		@Override public String getNameHtml(String name)
		{
			// forms & scripts use the 'id' attribute instead of 'name'
			return "id=\"" + ESAPI.encoder().encodeForHTML(name) + "\"";
		}

		@Override public String getZeroWidthSpace()
		{
			return "<wbr>";
		}

		@Override public boolean supportsSelectOptionDisabled()
		{
			return false;
		}

		public int getMajorVersion()
		{
			return this.majorVersion;
		}

		private int majorVersion;
		private int minorVersion;
	}

	static class IE11 extends Browser
	{
		/**
		 * Requires Mozilla/, then Trident/, then an rv:major.minor) token; this pattern is tried
		 * last, so an agent that also contains MSIE or Gecko/ is classified earlier.
		 */
		public static final Pattern userAgentPattern = Pattern.compile("\\bMozilla/\\S+\\b.*\\bTrident/\\S+\\b.*rv:(\\d+)\\.(\\d+)\\)");

		protected IE11(String agent, Matcher ieMatcher)
		{
			super(agent);
			this.majorVersion = NumberUtils.parseInteger(ieMatcher.group(1), 0);
			this.minorVersion = NumberUtils.parseInteger(ieMatcher.group(2), 0);
		}

		@Override public String toString()
		{
			// Prints the same IE prefix as the IE class, so toString alone does not tell the two
			// apart.
			return "IE " + this.majorVersion + "." + this.minorVersion;
		}

		@Override public String getZeroWidthSpace()
		{
			return "<wbr>";
		}

		private final int majorVersion;
		private final int minorVersion;

	}

	static class Mozilla extends Browser
	{
		/**
		 * Needs a slash after Gecko, so a bare "like Gecko" phrase does not match.
		 */
		public static final Pattern userAgentPattern = Pattern.compile("\\bGecko/(\\S+)\\b");

		public Mozilla(String userAgent, Matcher mozillaMatcher)
		{
			super(userAgent);
			// Keeps the whole token after Gecko/ as text, with no numeric parsing.
			geckoTrail = mozillaMatcher.group(1);
		}

		@Override public String toString()
		{
			return "Mozilla Gecko " + this.geckoTrail;
		}

		@Override public int getColumnsForTextInput(int desiredCols)
		{
			return desiredCols + 1;
		}

		/**
		 * Example: 10 rows become 9, and a request for 1 row yields 0, since the result is not
		 * clamped.
		 */
		@Override public int getRowsForTextArea(int desiredRows)
		{
			return desiredRows - 1;
		}

		/**
		 * Example: a request for 80 columns gives 72 when isUnix() is true and 78 otherwise.
		 */
		@Override public int getColumnsForTextArea(int desiredCols)
		{
			// narrower on Unix-like platforms than elsewhere
			if( isUnix() )
				return desiredCols - 8;
			else
				return desiredCols - 2;
		}

		/**
		 * Writes bare CSS text with no enclosing style element; the caller supplies the
		 * surrounding markup.
		 */
		@Override public void emitStyleModifications(HtmlWriter dst) throws IOException
		{
			// margin of 1px below PlainText inputs
			dst.println("INPUT.PlainText { margin-bottom: 1px; }");
		}

		@Override public String getZeroWidthSpace()
		{
			return "<wbr>";
		}

		private String geckoTrail;
	}

	static class Firefox extends Mozilla
	{
		/**
		 * Also accepts the GranParadiso token; it is only tried after the Gecko/ pattern has
		 * already matched.
		 */
		public static Pattern userAgentPattern = Pattern.compile("\\b(?:(?:Firefox)|(?:GranParadiso))/(\\S+)\\b");

		public Firefox(String userAgent, Matcher mozillaMatcher, Matcher firefoxMatcher)
		{
			super(userAgent, mozillaMatcher);
			this.versionString = firefoxMatcher.group(1);
		}

		@Override public String toString()
		{
			// Output is "Firefox v", the version token and a semicolon, followed by the Mozilla
			// text with its Gecko trail.
			return "Firefox v" + this.versionString + "; " + super.toString();
		}

		private String versionString;
	}

	static class WebKit extends Browser
	{
		protected WebKit(String agent)
		{
			super(agent);
		}

		/**
		 * Inherited by Chrome and Safari, which therefore return the numeric zero-width-space
		 * entity instead of <wbr>.
		 */
		@Override public String getZeroWidthSpace()
		{
			return "&#8203;";
		}
	}

	static class Chrome extends WebKit
	{
		/**
		 * All four numeric groups are required for a match.
		 */
		public static final Pattern userAgentPattern = Pattern.compile(
				"Chrome/(\\d+).(\\d+).(\\d+).(\\d+)");

		protected Chrome(String agent, Matcher matcher)
		{
			super(agent);
			this.majorVersion = NumberUtils.parseInteger(matcher.group(1), 0);
			this.minorVersion = NumberUtils.parseInteger(matcher.group(2), 0);
			this.microVersion = NumberUtils.parseInteger(matcher.group(3), 0);
			this.buildVersion = NumberUtils.parseInteger(matcher.group(4), 0);
		}

		@Override public String toString()
		{
			return "Chrome " + this.majorVersion + "." + this.minorVersion + "." + this.microVersion + "." + this.buildVersion;
		}

		protected final int majorVersion;
		protected final int minorVersion;
		protected final int microVersion;
		protected final int buildVersion;
	}
	
	static class Safari extends WebKit
	{
		/**
		 * Needs Version/ with two or three numbers, then Safari/ later in the string; Chrome is
		 * tried first, so agents that match the Chrome pattern never reach this one.
		 */
		public static final Pattern userAgentPattern = Pattern.compile(
				"\\bVersion/(\\d+)\\.(\\d+)(?:\\.(\\d+))? .*?\\bSafari/(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

		protected Safari(String agent, Matcher matcher)
		{
			super(agent);

			this.majorVersion = NumberUtils.parseInteger(matcher.group(1), 0);
			this.minorVersion = NumberUtils.parseInteger(matcher.group(2), 0);
			// Group 3 is null when Version/ has only two numbers; the Safari/ groups are matched
			// but never read.
			this.buildVersion = NumberUtils.parseInteger(matcher.group(3), 0);
		}

		@Override public String toString()
		{
			return "Safari v" + this.majorVersion + "." + this.minorVersion + "." + this.buildVersion;
		}

		protected final int majorVersion;
		protected final int minorVersion;
		protected final int buildVersion;
	}

	static class Opera extends Browser
	{
		protected Opera(String agent, Matcher matcher)
		{
			super(agent);
			this.majorVersion = NumberUtils.parseInteger(matcher.group(1), 0);
			this.minorVersion = NumberUtils.parseInteger(matcher.group(2), 0);
		}
		
		/**
		 * Any single character may follow Opera, so both the slash form and the space form of the
		 * token match.
		 */
		public static final Pattern userAgentPattern = Pattern.compile("\\bOpera.(\\d+)\\.(\\d+)\\b");

		@Override public String getZeroWidthSpace()
		{
			return "<wbr>";
		}

		@Override public String toString()
		{
			return "Opera v" + this.majorVersion + "." + this.minorVersion;
		}

		private int majorVersion;
		private int minorVersion;
	}

	/**
	 * A null agent leaves both flags false. The checks look for substrings in the lowercased text,
	 * so "Linux" matches, "mac os x" counts as Unix, and both flags can be true at once.
	 */
	protected Browser(String userAgent)
	{
		if (userAgent != null)
		{
			userAgent = userAgent.toLowerCase();
			this.platformWindows = userAgent.indexOf("windows") >= 0;
			this.platformUnix = userAgent.indexOf("unix") >= 0
					|| userAgent.indexOf("linux") >= 0
					|| userAgent.indexOf("mac os x") >= 0;
		}
	}

	@Override
	public String toString()
	{
		return "Unknown";
	}

	/**
	 * An absent header makes getHeader return null, which leads to the base Browser.
	 */
	public static Browser fromRequest(HttpServletRequest req)
	{
		return fromUserAgentString(req.getHeader("User-Agent"));
	}

	/**
	 * The order of the checks settles overlaps: an agent that matches several patterns becomes the
	 * first class tried. For example, one with both Gecko/ and Firefox/ becomes Firefox, and one
	 * with MSIE becomes IE even if it also has a Trident rv: token.
	 */
	public static Browser fromUserAgentString(String userAgent)
	{
		if (userAgent != null)
		{
			Matcher mozillaMatcher = Mozilla.userAgentPattern.matcher(userAgent);
			if (mozillaMatcher.find())
			{
				Matcher firefoxMatcher = Firefox.userAgentPattern.matcher(userAgent);
				if (firefoxMatcher.find())
					return new Firefox(userAgent, mozillaMatcher, firefoxMatcher);
				else
					return new Mozilla(userAgent, mozillaMatcher);
			}

			Matcher ieMatcher = IE.userAgentPattern.matcher(userAgent);
			if (ieMatcher.find())
				return new IE(userAgent, ieMatcher);

			Matcher chromeMatcher = Chrome.userAgentPattern.matcher(userAgent);
			if (chromeMatcher.find())
				return new Chrome(userAgent, chromeMatcher);
			
			Matcher safariMatcher = Safari.userAgentPattern.matcher(userAgent);
			if (safariMatcher.find())
				return new Safari(userAgent, safariMatcher);

			Matcher operaMatcher = Opera.userAgentPattern.matcher(userAgent);
			if (operaMatcher.find())
				return new Opera(userAgent, operaMatcher);

			Matcher httpUnitMatcher = HTTPUnit.userAgentPattern.matcher(userAgent);
			if (httpUnitMatcher.find())
				return new HTTPUnit(userAgent, httpUnitMatcher);

			Matcher ie11Matcher = IE11.userAgentPattern.matcher(userAgent);
			if (ie11Matcher.find())
				return new IE11(userAgent, ie11Matcher);
		}

		// Unknown or null agents get the base behaviour, and their toString is Unknown.
		return new Browser(userAgent);
	}

	public final boolean isWindows()
	{
		return this.platformWindows;
	}

	public final boolean isUnix()
	{
		return this.platformUnix;
	}

	public boolean jsSupportsScrollTo()
	{
		return true;
	}

	public boolean supportsSelectOptionDisabled()
	{
		return true;
	}

	/**
	 * A plain space by default; subclasses return "<wbr>" or "&#8203;".
	 */
	public String getZeroWidthSpace()
	{
		// HTTPUnit and unmatched agents inherit this plain space.
		return " ";
	}

	// browser-adjusted sizes for input/textarea
	public int getColumnsForTextInput(int desiredCols)
	{
		return desiredCols;
	}
	public int getRowsForTextArea(int desiredRows)
	{
		return desiredRows;
	}
	public int getColumnsForTextArea(int desiredCols)
	{
		return desiredCols;
	}

	// IE requires the 'id' attribute for name'ed entities
	public String getNameHtml(String name)
	{
		// The name is HTML-encoded before it is quoted; for example, "comment" gives
		// name="comment" here and id="comment" from IE and HTTPUnit.
		return "name=\"" + ESAPI.encoder().encodeForHTML(name) + "\"";
	}

	public void emitStyleModifications(HtmlWriter dst) throws IOException
	{
		// default does nothing - browser compatible
	}

	/**
	 * Set only in constructors; IE may force platformWindows to true after the base constructor
	 * has run.
	 */
	protected boolean platformWindows = false;
	protected boolean platformUnix = false;

	/**
	 * Maximum length of a string in a URL.
	 * @return the max size
	 */
	public static int getMaximumUrlLength()
	{
		return 2048;
	}

}
