/*
 * Writes one log record per upload callback to the given Logger at a level fixed at construction;
 * the handler argument is ignored and setMaterialsActivity does nothing, so the class only reports
 * events and changes no upload state.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.upload;

import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsActivity;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A convenience class that logs out upload related activity to a logger.  This may be useful when testing file upload
 */

public class LoggingUploadListener implements IUploadListener
{
	private final Logger logger;
	private final Level level;

	/**
	 * Defaults the level to INFO, so a logger configured to WARNING or above drops every message.
	 */
	public LoggingUploadListener(Logger logger)
	{
		this(logger, Level.INFO);
	}

	public LoggingUploadListener(Logger logger, Level level)
	{
		this.logger = logger;
		this.level = level;
	}

	private void log(String logMessage)
	{
		logger.log(level, logMessage);
	}

	@Override
	public void batchUploadStarted(IUploadHandler uploadHandler, ArrayList<String> fileNames)
	{
		log("Batch upload started " + fileNames);
	}

	@Override
	public void uploadStarted(IUploadHandler uploadHandler, String fileName)
	{
		log("Upload started for '" + fileName + "'");
	}

	@Override
	public void uploadFinished(IUploadHandler uploadHandler, String fileName)
	{
		log("Upload finished for '" + fileName + "'");
	}

	@Override
	public void setMaterialsActivity(MaterialsActivity materialsActivity)
	{
	}

	@Override
	public void uploadFailed(IUploadHandler uploadHandler, String fileName, String errorMessage, String errorDescription)
	{
		// Null arguments come out as the text "null" through string concatenation, e.g. "Upload
		// error for 'a.txt': msg (null)".
		log("Upload error for '" + fileName + "': " + errorMessage + " (" + errorDescription + ")");
	}

	@Override
	public void batchUploadFinished(IUploadHandler uploadHandler, boolean success)
	{
	    // A false flag logs "Batch upload finished (with failure)".
	    log("Batch upload finished (with " + (success ? "success" : "failure") + ")");
	}
}
