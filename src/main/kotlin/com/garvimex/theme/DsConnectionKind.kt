package com.garvimex.theme

/**
 * Состояние соединения.
 */
enum class DsConnectionKind { Connected, OfflineEcl, Disconnected }
