/*
 * Round-trips a policy template through the XML writer and reader and checks what comes back. The
 * first test builds a template with two attributes, an init event, an object item carrying a gauge
 * event and a schedule item carrying a workflow event. It then compares the rewritten XML and
 * individual read fields. The second test reads a minimal document whose item has no content, and
 * checks that an attribute added to a fresh template is kept.
 */
package ch.dunes.model.dunes.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * A policy template written by XmlPolicyContentWriter.writeAsXml and read by
 * XmlPolicyContentReader.readFromXml, as the package import and export do.
 */
public class XmlPolicyContentTest {

	@Test
	public void policyTemplateReadsBackWithItsItemsEventsAndAttributes() throws Exception {
		PolicyTemplate template = new PolicyTemplate(null, "pt-1");
		// Content is initialized before anything is set or added, as the second test does too.
		template.initPolicyContent();
		template.setName("Watch");
		template.setDescription("watches a machine");
		template.setVersion("2.0.0");
		// The value mixes a non-ASCII character with markup characters, so reading it back equal
		// shows that both survive the encoding.
		Attribute host = new Attribute("host", "string", "caf\u00e9 <b>");
		host.setDescription("the host");
		template.setAttributes(Arrays.asList(host, new Attribute("limit", "number", "5.0")));
		PolicyTriggerEventDescriptor onInit = new PolicyTriggerEventDescriptor(PolicyEventDescriptor.ON_INIT);
		onInit.setScript("System.log('d\u00e9but');");
		onInit.setActive(true);
		template.addEvent(onInit);

		// The id 'vm-1' inside the URI is what the read item's getUri().getId() must return.
		PolicyItemObject watched = new PolicyItemObject("vm",
				new URI("dunes://service.dunes.ch/CustomSDKObject?id='vm-1'&dunesName='VC:VirtualMachine'"));
		watched.setSdkType("VC:VirtualMachine");
		watched.setType(2);
		watched.setDescription("the machine");
		// The event name is the gauge prefix plus ".cpu". The read side finds it as
		// "Threshold.cpu" and reports "cpu" as its key.
		PolicyGaugeEventDescriptor gauge = new PolicyGaugeEventDescriptor(PolicyEventDescriptor.ON_GAUGE + ".cpu");
		gauge.setMinValue(1.5);
		gauge.setMaxValue(90.0);
		gauge.setScript("System.warn('high');");
		watched.addEvent(gauge);
		template.addPolicyItem(watched);
		// The arguments are the name, the cycle, the time pattern and the time zone. The last two
		// are checked on the read item.
		PolicyItemSchedule nightly = new PolicyItemSchedule("nightly", "every-days", "02:00:00", "GMT");
		PolicyTriggerEventDescriptor run = new PolicyTriggerEventDescriptor(PolicyEventDescriptor.ON_EXECUTE);
		run.setWorkflowId("wf-9");
		run.setBindings(new Vector<BindingElement>(Arrays.asList(new BindingElement("target", "host", "string"))));
		nightly.addEvent(run);
		template.addPolicyItem(nightly);

		String xml = new XmlPolicyContentWriter().writeAsXml(template);
		PolicyTemplate read = (PolicyTemplate) new XmlPolicyContentReader().readFromXml(xml);
		// Writing the read template again must give the same XML, so a field the writer emits but
		// the reader drops fails here before the field checks below.
		assertEquals(xml, new XmlPolicyContentWriter().writeAsXml(read));

		assertEquals("pt-1", read.getId());
		assertEquals("2.0.0", read.getVersion());
		assertEquals("watches a machine", read.getDescription());
		Attribute readHost = read.getAttributeForName("host");
		// the value is written encoded ("y") and must come back decoded
		assertEquals("caf\u00e9 <b>", readHost.getStringValue());
		assertEquals("the host", readHost.getDescription());
		PolicyEventDescriptor readInit = read.getEventForName(PolicyEventDescriptor.ON_INIT);
		assertTrue(readInit.isActive());
		assertEquals("System.log('d\u00e9but');", readInit.getScript());

		// Items keep their order: index 0 is the object item and index 1 the schedule.
		List<PolicyItem> items = new ArrayList<PolicyItem>(read.getPolicyItems());
		PolicyItemObject readWatched = (PolicyItemObject) items.get(0);
		assertEquals(2, readWatched.getType());
		assertEquals("VC:VirtualMachine", readWatched.getSdkType());
		assertEquals("vm-1", readWatched.getUri().getId());
		assertEquals("the machine", readWatched.getDescription());
		PolicyGaugeEventDescriptor readGauge = (PolicyGaugeEventDescriptor) readWatched.getEventForName("Threshold.cpu");
		assertEquals("cpu", readGauge.getKey());
		assertEquals(90.0, readGauge.getMaxValue(), 0);
		// The reader links each event back to the item holding it, so the holder is the very item
		// read, not an equal one.
		assertSame(readWatched, readGauge.getPolicyEventHolder());
		PolicyItemSchedule readNightly = (PolicyItemSchedule) items.get(1);
		assertEquals("02:00:00", readNightly.getPattern());
		assertEquals("GMT", readNightly.getTimezoneID());
		PolicyEventDescriptor readRun = readNightly.getEventForName(PolicyEventDescriptor.ON_EXECUTE);
		assertEquals("wf-9", readRun.getWorkflowId());
		assertEquals("host", ((BindingElement) readRun.getBindings().get(0)).getExportName());
	}

	@Test
	public void itemWithoutTagStopsTheReadAndANewTemplateKeepsAddedAttributes() throws Exception {
		// An item element with a type but no content yields a template without items.
		PolicyTemplate read = (PolicyTemplate) new XmlPolicyContentReader()
				.readFromXml("<dunes-policy name='p' type='0'><item type='0'/></dunes-policy>");
		assertTrue(read.getPolicyItems().isEmpty());
		PolicyTemplate template = new PolicyTemplate(null, "pt-2");
		template.initPolicyContent();
		// A single attribute added to a newly initialized template counts as one.
		template.addAttributes(new Attribute("a", "string", "x"));
		assertEquals(1, template.getAttributes().size());
	}
}
