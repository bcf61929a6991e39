/*
 * Parses struts-config-ext.xml into a Struts module configuration, takes the action mapping
 * registered under PATH and instantiates the PortletAction class that the mapping names as its
 * type. The test class calls readMapping and then createAction, which needs that mapping. main
 * does the same and then drives the action through the action, render and resource phases with
 * Spring portlet mocks, printing the forward path and the included URL.
 */
package com.liferay.portlet.documentlibrary.action;

import com.liferay.portal.struts.PortletAction;

import java.io.File;

import org.apache.commons.digester.Digester;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ConfigRuleSet;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.util.RequestUtils;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

/**
 * Stand-in for the Liferay portal, which hosts DLAdvanceSearchAction and is not run here. It does the
 * portal's part only: reads the Struts mapping from struts-config-ext.xml, creates the action from the
 * mapping's type and hands it portlet requests. Run from 001_action; the first argument is the docType.
 */
public class DLAdvanceSearchExample {

	/**
	 * If the file has no action with this path, readMapping returns null and createAction then
	 * fails on it.
	 */
	public static final String PATH = "/document_library/advance_search";

	public static ActionMapping readMapping() throws Exception {
		Digester digester = new Digester();
		digester.setNamespaceAware(true);
		digester.setValidating(true);
		// Maps the Struts 1.2 DTD's public ID to the copy bundled in the Struts jar, so validation
		// resolves the DOCTYPE from there.
		digester.register(
			"-//Apache Software Foundation//DTD Struts Configuration 1.2//EN",
			ConfigRuleSet.class.getResource(
				"/org/apache/struts/resources/struts-config_1_2.dtd").toString());
		digester.addRuleSet(new ConfigRuleSet());

		ModuleConfig moduleConfig = new ModuleConfigImpl("");
		// The module config must be at the root of the Digester stack before parse, so that the
		// rule set adds each parsed action to it.
		digester.push(moduleConfig);
		digester.parse(new File("src/main/webapp/WEB-INF/struts-config-ext.xml"));

		return (ActionMapping)moduleConfig.findActionConfig(PATH);
	}

	public static PortletAction createAction(ActionMapping mapping) throws Exception {
		// Loads the class named in the mapping and calls its no-argument constructor; a type that
		// is not a PortletAction fails on the cast.
		return (PortletAction)RequestUtils.applicationInstance(mapping.getType());
	}

	public static void main(String[] args) throws Exception {
		ActionMapping mapping = readMapping();
		PortletAction action = createAction(mapping);
		MockPortletConfig config = new MockPortletConfig();

		action.processAction(
			mapping, null, config, new MockActionRequest(), new MockActionResponse());
		ActionForward forward = action.render(
			mapping, null, config, new MockRenderRequest(), new MockRenderResponse());
		System.out.println("render after processAction forwards to: " + forward.getPath());

		MockResourceRequest resourceRequest = new MockResourceRequest();
		resourceRequest.setParameter("docType", args.length > 0 ? args[0] : "pdf");
		MockResourceResponse resourceResponse = new MockResourceResponse();
		action.serveResource(mapping, null, config, resourceRequest, resourceResponse);
		System.out.println("serveResource included: " + resourceResponse.getIncludedUrl());
	}

}
