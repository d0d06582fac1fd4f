package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.extjs.progress.ServerProgressManager;
import com.welvitro.extjs.progress.ServerProgressMonitor;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormResult;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * JSON form controller which associates its form execution with a server-side progress monitor.
 * Must be used along with {@link ServerProgressManager}.
 * When the client invokes the form, they specify "monitorGuid" request parameter to track the progress
 * on this execution with.
 */
public abstract class JsonSingleFormWithProgressController extends JsonSingleFormControllerBase {

   /**
    * Subclasses do the form work here and report progress to the monitor created for this
    * request's "monitorGuid".
    */
   protected abstract IFormResult executeForm( Form form, IProgressMonitor monitor ) throws CollabException;

   @Override
   protected final IFormResult executeForm(Form form) throws CollabException {
      // The monitor is keyed by the client-supplied "monitorGuid" parameter, so the client can
      // poll this execution's progress under that key.
      ServerProgressMonitor monitor = ServerProgressManager.INSTANCE.createProgressMonitor( getMonitorGuid() );
      // TODO: Remove progress monitor properly in any case
      IFormResult result = executeForm( form, monitor );
      // Marks the monitor finished once the subclass has returned its result.
      monitor.done();
      return result;      
   }

   private String getMonitorGuid() {
      return getRequest().getParameter( "monitorGuid" );
   }
}
