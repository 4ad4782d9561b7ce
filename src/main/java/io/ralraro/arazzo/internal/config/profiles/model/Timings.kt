/* The named profile collection of a settings section (same thing as ProfileSection). */
package io.ralraro.arazzo.internal.config.profiles.model

import io.ralraro.arazzo.internal.config.partial.section.ProfileSection

typealias Timings<P> = ProfileSection<P>
