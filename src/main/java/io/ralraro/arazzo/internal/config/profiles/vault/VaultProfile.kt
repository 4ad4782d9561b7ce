/* A Vault profile of the settings (same thing as VaultPartial). */
package io.ralraro.arazzo.internal.config.profiles.vault

import io.ralraro.arazzo.internal.config.partial.vault.VaultPartial

typealias VaultProfile = VaultPartial
