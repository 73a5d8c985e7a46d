package com.peltelin.agent_service

/** 预加载角色开场白音频的 PCM */
internal fun AgentService.setGreetingAudioPath(roleId: String, audioPath: String?) {
    // Only preloads; nothing is played here. A null or blank path clears the role's greeting.
    preloadGreetingPcm(roleId, audioPath)
}
