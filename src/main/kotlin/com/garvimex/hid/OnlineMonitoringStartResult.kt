package com.garvimex.hid

/** Online monitoringni ishga tushirish natijasi. */
enum class OnlineMonitoringStartResult {
    Success,
    CouldNotEnableOn,
    ConflictingOwner,
}
