package com.garvimex.verification

/** Одна запись ФГИС о поверке, как её разобрал [FgisMeterVerification]. */
data class MeterVerificationRecord(
    val vriId: String,
    val miNumber: String,
    val miModification: String?,
    val mitypeTitle: String?,
    val mitypeType: String?,
    val mitypeNumber: String?,
    val verificationDate: String?,
    val validDate: String?,
    val resultDocType: String?,
    val resultDocNum: String?,
    val additionalInfo: String?,
    val orgTitle: String?,
    val vriLink: String?,
    val fgisTypeUrl: String?,
)
