/*
 * Document library advanced search action: each render forwards to the mapped view page, each
 * resource request reads and prints the docType parameter and then writes out a search-resources
 * JSP, and the action phase only prints a line.
 */
package com.liferay.portlet.documentlibrary.action;

import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.struts.PortletAction;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DLAdvanceSearchAction extends PortletAction {
	
	/** (non-Javadoc)
	 * @see com.liferay.portal.struts.PortletAction#render(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.portlet.PortletConfig, javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	@Override
	public ActionForward render(ActionMapping mapping, ActionForm form,
			PortletConfig config, RenderRequest request,
			RenderResponse response) throws Exception {
		// The render inputs are never read, so every render resolves to the same Struts forward,
		// whatever the request holds.
		return mapping.findForward("portlet.document_library.view");
	}

	
	/** (non-Javadoc)
	 * @see com.liferay.portal.struts.PortletAction#serveResource(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.portlet.PortletConfig, javax.portlet.ResourceRequest, javax.portlet.ResourceResponse)
	 */
	@Override
	public void serveResource(ActionMapping mapping, ActionForm actionForm,PortletConfig config, 
	        ResourceRequest resourceRequest,ResourceResponse resourceResponse) throws Exception 
    {
		System.out.println("Inside Resource");
		
		// docType is only logged here and is not handed on, so the JSP has to read the parameter
		// from the request itself if it needs it.
		String type = ParamUtil.getString(resourceRequest, "docType");
		System.out.println("Type--------"+ type);

		
	    // The dispatcher comes from the portlet context, so the JSP path is resolved inside this
	    // portlet's own web application.
	    PortletContext portletContext = config.getPortletContext();
	    
	    PortletRequestDispatcher portletRequestDispatcher =
	          portletContext.getRequestDispatcher("/html/portlet/document_library/advanceSearch_resources.jsp");
	    // The include writes the JSP's output into the resource response, which makes it the body
	    // returned to the resource URL caller.
	    portletRequestDispatcher.include(resourceRequest, resourceResponse);
	  }

	
	/** (non-Javadoc)
	 * @see com.liferay.portal.struts.PortletAction#processAction(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.portlet.PortletConfig, javax.portlet.ActionRequest, javax.portlet.ActionResponse)
	 */
	@Override
	public void processAction(ActionMapping mapping, ActionForm form,
			PortletConfig config, ActionRequest action,
			ActionResponse response) throws Exception {
		
		// No parameters are processed and no state changes here, so the following render still
		// goes to the view forward.
		System.out.println("test");
	}

}
