package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.dunes.Policy;
import ch.dunes.scripting.common.IPolicyAdapter;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

/**
 *
 * Defined to be sure that Policy only see MBean
 * and not the policy center
 *
 */
public class PolicyAdapterImpl implements IPolicyAdapter {
	
	public PolicyAdapterImpl() {
		super();
	}
	
	/*
	 * The policy center is looked up as a spring bean.
	 */
	
	@Override
	public void setAttribute(Policy policy, String name, Object value) {		
		// The bean is looked up on every call instead of being cached, so the adapter needs no
		// wiring when it is constructed.
		IPolicyCenter policyCenter = Bootstrap.getBean(IPolicyCenter.class);		
		policyCenter.setAttribute(policy, name, value);
	}

	@Override
	public Object getAttribute(Policy policy, String name) {
		IPolicyCenter policyCenter = Bootstrap.getBean(IPolicyCenter.class);		
		return policyCenter.getAttribute(policy, name);
	}
}
