/*
 * Groups the six per-flow environments that LegacyManagerFacade reads through its provider, one
 * for each dialog, runner or flow it starts.
 */
package com.garvimex.hid.deviceops

class LegacyManagerFacadeEnvironment(
    val legacyNonOffDialogEnv: LegacyNonOffDialogEnvironment,
    val safeSessionSaveLaunchEnv: SafeSessionSaveLaunchEnvironment,
    val legacyNormalizeEnv: LegacyNormalizeEnvironment,
    val legacyNormalizeLaunchEnv: LegacyNormalizeLaunchEnvironment,
    val legacyMrYesLaunchEnv: LegacyMrYesLaunchEnvironment,
    val legacyMrYesEnv: LegacyMrYesEnvironment
)
