package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.PluginArchive;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Policies on the running server: made from the template of the content folder, started, stopped
 * and reset through the repository; their schedule, OnInit and OnExit scripts, and their items
 * triggered by the events of a plug-in's objects. The policy logs are read back by the client.
 */
public class PolicyTest {

	private static final String HEARTBEAT = "c3a1f0de-0008-4e6b-9a2d-000000000001";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** a client over HTTPS in this JVM: it receives the policy logs the server's broker sends */
	private static VSOClientFactoryClient factory;

	@BeforeClass
	public static void start() throws Exception {
		// the test plug-in, whose items also have the gauge "Threshold.cpu"
		File dar = new File(tmp.getRoot(), "test.dar");
		PluginArchive.writeTestPlugin(dar, PluginArchive.testPluginXml().replace("<event name=\"ItemChanged\"/>",
				"<event name=\"ItemChanged\"/><event name=\"Threshold.cpu\"/>"), tmp.newFolder("build"));
		RunningServer.start(dar);
		factory = new VSOClientFactoryClient();
		factory.setNotificationEnabled(true);
		factory.connect("localhost:" + RunningServer.port, (IUserToken) new UserToken(RunningServer.user, RunningServer.password));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (factory != null) {
			factory.disconnect();
		}
		RunningServer.stop();
	}

	/**
	 * The template's OnInit script sets the attribute "ticks", its schedule item counts its runs in
	 * it (both through the policy center, from the script), its OnExit script logs the count. A reset starts a running policy again and leaves a stopped one stopped.
	 */
	@Test
	public void policyFromTheContentTemplateRunsItsScriptsOnStartScheduleAndStop() throws Exception {
		PolicyTemplate template = factory.getPolicyTemplateForId(HEARTBEAT);
		assertEquals("Heartbeat", template.getName());
		Policy policy = new Policy(null, null);
		policy.setName("Heartbeat of a test");
		policy = factory.insertPolicy(policy);
		policy.setXmlContent(template.getPolicyContent().getXmlContent());
		policy.savePolicyContent();
		assertEquals(Policy.STATE_STOPPED, factory.getPolicyState(policy));

		factory.startPolicy(policy);
		try {
			assertEquals(Policy.STATE_STARTED, factory.getPolicyState(policy));
			awaitLog(policy, "Heartbeat started");
			awaitLog(policy, "tick 2");
			factory.stopPolicy(policy);
			assertEquals(Policy.STATE_STOPPED, factory.getPolicyState(policy));
			awaitLog(policy, "Heartbeat stopped after ");
			assertNull("stopped after 'null' ticks", findLog(policy, "after null"));

			factory.resetPolicy(policy);
			assertEquals(Policy.STATE_STOPPED, factory.getPolicyState(policy));
			factory.startPolicy(policy);
			awaitLog(policy, "tick 1");
			factory.clearExecutionLog(policy.getId());
			factory.resetPolicy(policy);
			assertEquals(Policy.STATE_STARTED, factory.getPolicyState(policy));
			awaitLog(policy, "Heartbeat stopped after ");
			awaitLog(policy, "Heartbeat started");
		} finally {
			factory.stopPolicy(policy);
		}
	}

	/**
	 * Job 17: a template made by a client is written into the folder of its category and listed
	 * there; its content saved by the client, a policy made from it runs that content, then is
	 * deleted. A package of the template brings it back
	 * into its category once it is deleted.
	 */
	@Test
	public void templateMadeByAClientIsListedRunsAndComesBackFromItsPackage() throws Exception {
		PolicyTemplateCategory category = new PolicyTemplateCategory((String) null);
		category.setName("made");
		category = factory.insertPolicyTemplateCategory(category);
		PolicyTemplate template = new PolicyTemplate((String) null);
		template.setName("Pulse");
		template.setPolicyTemplateCategoryId(category.getId());
		PolicyContent content = new PolicyContent((String) null);
		content.setXmlContent(factory.getPolicyTemplateForId(HEARTBEAT).getPolicyContent().getXmlContent());
		template = factory.insertNewPolicyTemplate(template, content, null);
		try {
			assertEquals("Pulse", ((PolicyTemplate) factory.getPolicyTemplates(category).iterator().next()).getName());
			assertEquals(1, factory.getChildsCountForPolicyTemplateCategory(category));
			template.setXmlContent(template.getPolicyContent().getXmlContent().replace("Heartbeat started", "Pulse started"));
			template.savePolicyContent();
			Policy policy = new Policy(null, null);
			policy.setName("Pulse of a test");
			policy = factory.insertPolicy(policy);
			policy.setXmlContent(factory.getPolicyContent(template).getXmlContent());
			policy.savePolicyContent();
			factory.startPolicy(policy);
			awaitLog(policy, "Pulse started");
			factory.deletePolicy(policy);
			assertNull(factory.getPolicyForId(policy.getId()));

			Package pkg = new Package("pkg-pulse");
			pkg.setName("pulse");
			pkg.initPackageContent();
			factory.insertNewPackage(pkg, pkg.getPackageContent());
			pkg.addPackageElement(new PackageElement(template));
			pkg.savePackageContent(factory);
			PackageExportOption options = new PackageExportOption();
			options.setAllowedOperations("vef");
			options.setExportGlobalTags(false);
			byte[] data = factory.getExportDataForPackage(factory.getPackageForName("pulse"), null, options);
			factory.deletePolicyTempate(template);
			assertNull(factory.getPolicyTemplateForId(template.getId()));
			PackageImport read = factory.extractPackageImportFromFileData(data);
			for (PackageImportElement element : read.getElements()) {
				element.setImportIt(true);
			}
			factory.importPackage(read);
			assertEquals("made", factory.getPolicyTemplateCategory(factory.getPolicyTemplateForId(template.getId())).getName());
		} finally {
			factory.deletePolicyTempate(template);
			factory.deletePolicyTemplateCategory(category);
		}
	}

	/**
	 * The item's trigger script runs when the plug-in event of its object is posted; its gauge
	 * script only for the values within the gauge's bounds.
	 */
	@Test
	public void itemOfAPluginObjectRunsOnItsTriggerAndGauge() throws Exception {
		Policy policy = new Policy(null, null);
		policy.setName("Item watch");
		policy = factory.insertPolicy(policy);
		PolicyItemObject item = new PolicyItemObject("first",
				new URI("dunes://service.dunes.ch/CustomSDKObject?id='1'&dunesName='test:Item'"));
		item.setSdkType("test:Item");
		PolicyTriggerEventDescriptor raised = new PolicyTriggerEventDescriptor("ItemChanged");
		raised.setScript("System.log(event.triggerName + ' ' + event.getValue('level') + ' on ' + self.name);");
		item.addEvent(raised);
		PolicyGaugeEventDescriptor cpu = new PolicyGaugeEventDescriptor(PolicyEventDescriptor.ON_GAUGE + ".cpu");
		cpu.setMinValue(80.0);
		cpu.setScript("System.log('hot ' + event.value + ' on ' + event.device);");
		item.addEvent(cpu);
		policy.addPolicyItem(item);
		policy.savePolicyContent();
		factory.startPolicy(policy);
		try {
			Properties values = new Properties();
			values.setProperty("level", "high");
			Bootstrap.getBean(IPolicyNotificationCenter.class).postCustomEvent("ItemChanged", "1", values);
			awaitLog(policy, "ItemChanged high on first");

			LocalPublisher gauges = new LocalPublisher(Bootstrap.getBean("policyEventBusTopic", Topic.class), false);
			gauges.setTopicConnectionFactory(Bootstrap.getBean("localConnectionFactory", TopicConnectionFactory.class));
			gauges.connect();
			try {
				for (double value : new double[] { 50.0, 95.0 }) {
					Map<String, Object> gauge = new HashMap<String, Object>();
					gauge.put("type", 5);
					gauge.put("ownerId", "1");
					gauge.put("gaugeName", "cpu");
					gauge.put("gaugeTime", System.currentTimeMillis());
					gauge.put("gaugeDevice", "cpu0");
					gauge.put("gaugeValue", value);
					gauges.publish(null, gauge);
				}
			} finally {
				gauges.disconnect();
			}
			awaitLog(policy, "hot 95 on cpu0");
			assertNull(findLog(policy, "hot 50"));
		} finally {
			factory.stopPolicy(policy);
		}
		// stopped, the item no longer listens
		Bootstrap.getBean(IPolicyNotificationCenter.class).postCustomEvent("ItemChanged", "1", null);
		Thread.sleep(1500);
		assertNull(findLog(policy, "ItemChanged null"));
	}

	private static void awaitLog(Policy policy, String text) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			if (findLog(policy, text) != null) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no policy log '" + text + "' in " + factory.getExecutionLog(policy.getId()));
	}

	private static ScriptingExecutionLog findLog(Policy policy, String text) {
		for (ScriptingExecutionLog log : factory.getExecutionLog(policy.getId())) {
			if (log.toString().contains(text)) {
				return log;
			}
		}
		return null;
	}
}
