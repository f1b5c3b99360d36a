package com.garvimex.device

/**
 * Выбор отображаемого блока параметров по [DeviceFlags.usesDelayParameterBlock].
 */
enum class DeviceConfigParamKind {
    /**
     * STANDARD is the fallback whenever delayed start is not supported, including every device
     * whose subtype lacks the EXID bit.
     */
    STANDARD,
    DELAY;

    companion object {
        /**
         * Only supportDelayedStart decides the kind, so the same flags give the same kind for
         * every type.
         */
        fun forLiveDevice(
            type: DeviceType,
            flags: DeviceFlags,
        ): DeviceConfigParamKind =
            if (flags.usesDelayParameterBlock(type)) DELAY else STANDARD

        /** Отложенный старт накладывается на блок опасных газов: для типов с EXID-битами, при поддержке обоих. */
        fun overlayStartDelayInHazardBlock(
            type: DeviceType,
            flags: DeviceFlags,
        ): Boolean =
            Device.LEGACY_HAZARD_EXID_TYPES.contains(type) && flags.supportDelayedStart && flags.supportHazard

        /**
         * ECL: та же проверка, что [overlayStartDelayInHazardBlock], для типов 1/2/3, но по *сырым* `type` и `exid1`
         * (биты hazard / delayed из EXID) и без [DeviceFlags].
         */
        fun overlayStartDelayInHazardBlockEcl(typeInt: Int, exid1: Int): Boolean =
            (typeInt == 1 || typeInt == 2 || typeInt == 3) &&
                (exid1 and 0x1) == 0x1 &&
                (exid1 and 0x4) == 0x4
    }
}
