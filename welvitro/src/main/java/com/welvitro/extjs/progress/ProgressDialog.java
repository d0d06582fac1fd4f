/*
 * Renders a fixed-size, non-closable dialog that holds a message line and an ExtJS progress bar,
 * and builds the JavaScript snippets that drive it. Every element id and JavaScript variable name
 * is derived from the dialog's unique name. The page must contain the output of emit before any
 * generated snippet runs, because the snippets use the bar object that emit creates once the page
 * is ready. The updater task polls the AJAX endpoint and passes each reply through
 * getJsUpdateProgress; the cancel snippet stops the polling and closes the dialog.
 */
package com.welvitro.extjs.progress;

import com.welvitro.ccollab.controllers.ajax.AjaxServerProgressReport;
import com.welvitro.extjs.dialog.Dialog;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;

public class ProgressDialog implements IHtmlObject
{
    private static final int PROGRESS_DIALOG_HEIGHT = 110;
	private static final int PROGRESS_DIALOG_WIDTH = 370;
	private static final int DIALOG_INTERNAL_MARGIN = 20;
	private static final int PROGRESS_BAR_HEIGHT = 18;
	private static final int PROGRESS_BAR_WIDTH = 330;
	
	private static final long MIN_PROGRESS_UPDATE_FREQUENCY_MILLIS = 10L;
	private static final long MAX_PROGRESS_UPDATE_FREQUENCY_MILLIS = 10000L;
	
	private final Dialog dialog;
	private final String varUpdateTask;
	private final String progressMessageId;
	private final String progressBarId;
	private final String progressBarVar;

	public ProgressDialog(String containerId)
	{
		dialog = new Dialog(containerId, "Progress");
		progressMessageId = dialog.getUniqueName() + "Message";
		progressBarId = dialog.getUniqueName() + "ProgressBar";
		progressBarVar = progressBarId + "Obj";
		varUpdateTask = progressBarId + "UpdateTask";
	}
	
	private Dialog getDialog()
	{
		return dialog;
	}
	
	/**
	 * Both arguments are JavaScript expressions, not values: with "r.pct" the bar gets r.pct/100.0
	 * as its fraction and r.pct+'%' as its label, so 40 fills it to 0.4 and shows "40%". Each
	 * update also shows the dialog again.
	 */
	public String getJsUpdateProgress(String jsPercentDone, String jsMessage)
	{
		String jsStringBarMessage = jsPercentDone+"+'%'";
		
		return "Ext.fly('"+progressMessageId+"').update("+jsMessage+");\n" + 
			progressBarVar+".updateProgress("+jsPercentDone + "/100.0" +","+jsStringBarMessage+");\n" +
			getDialog().getShowDialogJavascript()+";\n";
	} 
			
	/** 
	 * An AjaxServerProgressReport implementation is needed to use this.
	 * @param jsMonitorId An expression that evaluates to the monitor GUID.
	 * @param updateDelayMillis  The millisecond delay between polls to the AJAX API.
	 */
	public String getJsCreateUpdaterTask(String jsMonitorId, long updateDelayMillis)
	{
		// These read fields of the decoded JSON reply; the success handler reassigns r to the
		// decoded object before they are evaluated.
		String jsPercent="r.pct";
		String jsText="r.msg";

		// Limit to sane range
		updateDelayMillis = WelvitroUtils.limit(updateDelayMillis, MIN_PROGRESS_UPDATE_FREQUENCY_MILLIS, MAX_PROGRESS_UPDATE_FREQUENCY_MILLIS);
		// The next poll is scheduled only while the task is not canceled, so a reply that arrives
		// after cancellation cannot restart polling.
		String jsScheduleUpdate = "if(!"+varUpdateTask+".wasCanceled){"+varUpdateTask+".delay( "+updateDelayMillis+" );}";

		String js = 
			"Ext.Ajax.request({\n" +
				" url: 'ajax'\n" +
				",params: {\n" +
				" page : '"+WelvitroUtils.getLastJavaClassComponent(AjaxServerProgressReport.class.getName())+"'\n" +
				",monitorGuid : "+jsMonitorId+"\n" +
				"}\n" +
				",success: function(r) {\n" +
					"r = Ext.util.JSON.decode( r.responseText );\n" +
					"if ( r.success && !"+varUpdateTask+".wasCanceled ) { \n" +
						getJsUpdateProgress(jsPercent,jsText)+"}\n" +
					jsScheduleUpdate+"}\n" +
				",failure: function(r) {\n" +
					"if ( !"+varUpdateTask+".wasCanceled ) { \n" +
						getJsUpdateProgress("0","'Lost connection to server.'")+"\n" +
					jsScheduleUpdate+"}\n" +
				"}\n" +
			"});\n";
		
		// The request is wrapped in a DelayedTask held in a page variable, and the first run is
		// scheduled. Each success or failure callback schedules the next run, so one request
		// finishes before the next one starts.
		js = varUpdateTask+" = new Ext.util.DelayedTask( function() { "+js+" } );\n" + 
			jsScheduleUpdate;
		
		return js;
	}
	
	public String getJsCancelUpdateFromServer()
	{
		// The flag is set before cancel(), so a request that is already in flight finds it in its
		// callback and neither updates the dialog nor reschedules.
		return varUpdateTask+".wasCanceled = true;" + varUpdateTask + ".cancel();\n" +
			getDialog().getCloseDialogJavascript()+";\n";
	}
	
	@Override
	public void emit(HtmlWriter out) throws IOException
	{
		dialog.setWidth(PROGRESS_DIALOG_WIDTH);
		dialog.setHeight(PROGRESS_DIALOG_HEIGHT);
		dialog.setResizable(false);
		dialog.setClosable(false);
		
		dialog.emitDialog(out, new Dialog.DialogContent()
						{
							@Override
							public void emitContent(HtmlWriter out) throws IOException
							{
								// These ids are the targets of Ext.fly and renderTo in the
								// generated scripts.
								out.println("<div class=\"ProgressMessage\" id=\""+progressMessageId+"\">My Message</div>");
								out.println("<center><div class=\"ProgressBar\" id=\""+progressBarId+"\"></div></center>");
							}
		});
		dialog.emit(out);
		
		out.printJavaScriptStart();
		out.println("Ext.onReady( function() { ");
		// The assignment has no var, so the bar object becomes a page-level variable that the
		// update snippets can reach. Creating it inside onReady ensures the placeholder div
		// already exists for renderTo.
		out.println("  "+progressBarVar+" = new Ext.ProgressBar({");
		out.println("    renderTo: \"" + progressBarId + "\",");
		out.println("    width: " + PROGRESS_BAR_WIDTH + ",");
		out.println("    height: " + PROGRESS_BAR_HEIGHT);
		out.println("  });");
		out.println("  "+progressBarVar+".isCanceled = false;");
		out.println("});");
		out.printJavaScriptEnd();
	}
}
