/*
 * Returns a valid Supabase token, or null when fetching it throws.
 */
package com.peltelin.agent_service

import com.peltelin.supabase_auth.SupabaseAuthManager

/** 获取当前有效的 Supabase token，失败时返回 null */
internal suspend fun AgentService.fetchSupabaseToken(): String? {
    return runCatching { SupabaseAuthManager.getValidToken() }.getOrNull()
}
