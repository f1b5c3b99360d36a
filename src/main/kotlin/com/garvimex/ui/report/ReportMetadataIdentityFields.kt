/*
 * Renders the report's four identity fields (document, object, organization and executor) as
 * labeled inputs inside one full-width themed container. The caller owns each value, and edits
 * flow back only through that field's change callback, so the fields always show the caller's
 * current state.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField

@Composable
internal fun ReportMetadataIdentityFields(
    isDark: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    docLabel: String? = null,
    objLabel: String? = null,
    orgLabel: String? = null,
    executorLabel: String? = null,
) {
    // Fall back to the localized labels when none are given.
    val docL = docLabel ?: t(TrKey.REPORT_DOC_TITLE)
    val objL = objLabel ?: t(TrKey.REPORT_OBJECT)
    val orgL = orgLabel ?: t(TrKey.REPORT_ORGANIZATION)
    val execL = executorLabel ?: t(TrKey.REPORT_EXECUTOR)
    // The fields appear in a fixed order with an 8 dp gap between each pair. isDark is forwarded
    // so the container and every field share one theme.
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        LabeledField(docL, docName, onDocName, isDark)
        Spacer(Modifier.height(8.dp))
        LabeledField(objL, objName, onObjName, isDark)
        Spacer(Modifier.height(8.dp))
        LabeledField(orgL, orgName, onOrgName, isDark)
        Spacer(Modifier.height(8.dp))
        LabeledField(execL, executor, onExecutor, isDark)
    }
}
