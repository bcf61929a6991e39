/*
 * Checks the portlet action mapped under the advance-search path in its action, render and
 * resource phases, using DLAdvanceSearchExample to parse the mapping and instantiate the action
 * before each test. Requests and responses are Spring's portlet mocks and the action form argument
 * is null. Each test asserts only what the mock response records: the forward path, the included
 * URL, or that there is no redirect and no render parameter.
 */
package com.liferay.portlet.documentlibrary.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.struts.PortletAction;

import org.apache.struts.action.ActionMapping;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class DLAdvanceSearchActionTest {

	private ActionMapping mapping;
	private PortletAction action;
	private MockPortletConfig config = new MockPortletConfig();

	/**
	 * Runs before each test, so every test gets a freshly parsed mapping and a new action
	 * instance.
	 */
	@Before
	public void readMapping() throws Exception {
		mapping = DLAdvanceSearchExample.readMapping();
		action = DLAdvanceSearchExample.createAction(mapping);
	}

	@Test
	public void renderForwardsToTheMainView() throws Exception {
		MockRenderRequest request = new MockRenderRequest();
		request.setParameter("docType", "pdf");

		assertEquals(
			"portlet.document_library.view",
			action.render(mapping, null, config, request, new MockRenderResponse()).getPath());
	}

	@Test
	public void serveResourceIncludesTheResourcesJsp() throws Exception {
		MockResourceRequest request = new MockResourceRequest();
		request.setParameter("docType", "pdf");
		MockResourceResponse response = new MockResourceResponse();

		// The mock response records the path the action includes instead of dispatching to it, and
		// getIncludedUrl returns that path.
		action.serveResource(mapping, null, config, request, response);

		assertEquals(
			"/html/portlet/document_library/advanceSearch_resources.jsp",
			response.getIncludedUrl());
	}

	@Test
	public void processActionChangesNothing() throws Exception {
		MockActionResponse response = new MockActionResponse();

		action.processAction(mapping, null, config, new MockActionRequest(), response);

		assertNull(response.getRedirectedUrl());
		assertTrue(response.getRenderParameterMap().isEmpty());
	}

}
