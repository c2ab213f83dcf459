// Stand-in for the video-witness SDK class com.apex.vchat.bean.AgentAudioServerBean (a plain
// stand-in for the remote video-witness service): one media server of the witness service.
package com.apex.vchat.bean;

public class AgentAudioServerBean {

	private final String domain;

	public AgentAudioServerBean(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}
}
