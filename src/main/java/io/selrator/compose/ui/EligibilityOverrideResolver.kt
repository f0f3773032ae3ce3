/*
 * Picks the intro-eligibility override as a pure lookup with no stored state. The caller's
 * predicate decides audience membership, so this code never evaluates audiences itself.
 */
package io.selrator.compose.ui

import io.selrator.core.SelraTorLogger
import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.IntroEligibilityOverride

/**
 * Resolves the effective [IntroEligibilityOverride] from an [AppStoreIntegration] block,
 * evaluating its audience eligibility rules first.
 *
 * Rules are evaluated IN ORDER; the first whose audience matches wins. Rules with a blank
 * audience id are skipped. With no rules (or none matching), falls back to the flat
 * [AppStoreIntegration.introEligibilityOverride]. A rule whose audience predicate throws is
 * logged and treated as not matching.
 */
object EligibilityOverrideResolver {

    /**
     * @param asi the active node's app_store_integration (null → automatic).
     * @param matchAudience predicate: rule's audience_id → does the user match that audience.
     *   Null skips rules (flat fallback).
     */
    fun resolve(
        asi: AppStoreIntegration?,
        matchAudience: ((audienceId: String) -> Boolean)? = null,
    ): IntroEligibilityOverride {
        if (asi == null) return IntroEligibilityOverride.AUTOMATIC
        val rules = asi.audienceEligibilityRules
        // When matchAudience is null, the rules are ignored even if some are present.
        if (!rules.isNullOrEmpty() && matchAudience != null) {
            for (rule in rules) {
                if (rule.audienceId.isBlank()) continue
                // runCatching catches the throw, so a failing predicate only skips its own rule
                // and the remaining rules are still checked.
                val matched = runCatching { matchAudience(rule.audienceId) }
                    .getOrElse { e ->
                        SelraTorLogger.w("EligibilityOverride", "audience eval threw for ${rule.audienceId}: ${e.message}")
                        false
                    }
                // Earlier rules shadow later ones. With rules [A→X, B→Y] and a user in both
                // audiences, the result is X.
                if (matched) return rule.override
            }
        }
        // This is reached when there are no rules, no predicate, or no matching audience.
        return asi.introEligibilityOverride
    }
}
