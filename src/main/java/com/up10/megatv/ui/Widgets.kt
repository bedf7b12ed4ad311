/*
 * Small building blocks shared by the screens: the Btn variants as a button, the keyboard focus
 * border, a text field, and the dialogs shown through OverlayHost (PIN and text prompts).
 */
package com.up10.megatv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Borda de foco, só enquanto o teclado está em uso (InputMode.keyboard). */
fun Modifier.focusRing(shape: RoundedCornerShape = RoundedCornerShape(8.dp)): Modifier = composed {
    // composed gives each modified element its own remembered flag. hasFocus is also true when a
    // child holds focus, so a wrapper around a focused field lights up too.
    var focused by remember { mutableStateOf(false) }
    // The border is always drawn, only transparent when unfocused, so the element keeps the same
    // size whether or not it has focus.
    onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (focused && InputMode.keyboard) C.Accent else Color.Transparent, shape)
}

/** Clique pelo mouse ou por Enter no teclado, com a borda de foco. */
fun Modifier.activate(onClick: () -> Unit): Modifier = focusRing()
    .onKeyEvent { if (it.type == KeyEventType.KeyUp && it.key == Key.Enter) { onClick(); true } else false }
    .clickable(onClick = onClick)

/** Botão nas variantes de [Btn]; desabilitado fica apagado e não responde. */
@Composable
fun AppButton(text: String, kind: Btn = Btn.PRIMARY, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // The enabled check comes first, so a disabled button looks the same whatever its kind; any
    // kind other than PRIMARY or SECONDARY, such as GHOST in askText, gets no background at all.
    val bg = when {
        !enabled -> Modifier.background(C.Card.copy(alpha = 0.5f), shape)
        kind == Btn.PRIMARY -> Modifier.background(C.AccentGrad, shape)
        kind == Btn.SECONDARY -> Modifier.background(C.Card, shape).border(1.dp, C.Line, shape)
        else -> Modifier
    }
    // The text colour follows the same order: a disabled button is dimmed, and the kinds without a
    // background get Accent text so they can still be read.
    val color = when {
        !enabled -> C.TextDim.copy(alpha = 0.6f)
        kind == Btn.PRIMARY -> C.Ink
        kind == Btn.SECONDARY -> C.Text
        else -> C.Accent
    }
    // The caller's modifier comes first and the padding last, so the padding sits inside the
    // background and the click area. Only an enabled button gets activate, which means a disabled
    // one has no click, no Enter handling and no focus ring.
    Box(
        modifier.then(bg).then(if (enabled) Modifier.activate(onClick) else Modifier).padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = color, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
}

/** Campo de texto no tema escuro. Enter chama [onDone]. */
@Composable
fun Field(
    value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    secret: Boolean = false, digits: Boolean = false, onDone: () -> Unit = {},
) {
    // With singleLine, Enter does not add a newline and goes to the Done action instead. When
    // digits is set the keyboard becomes NumberPassword, and the focus ring uses a 4dp corner to
    // match the outlined border.
    OutlinedTextField(
        value, onChange, modifier.focusRing(RoundedCornerShape(4.dp)), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Text, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = C.Text, focusedBorderColor = C.Accent, unfocusedBorderColor = C.Line,
            focusedLabelColor = C.Accent, unfocusedLabelColor = C.TextDim, cursorColor = C.Accent,
        ),
    )
}

/** Moldura de diálogo sobre um fundo escurecido; clicar fora não fecha. */
@Composable
fun DialogFrame(title: String, content: @Composable () -> Unit) {
    // The scrim covers the whole area and is dimmed with black at 0.6 alpha. Its clickable is
    // disabled and has an empty action, so nothing in it closes the dialog.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
        // The panel has a fixed width of 380dp, and spacedBy puts 12dp between the title and each
        // child that content() emits.
        Column(
            Modifier.width(380.dp).background(C.Panel, RoundedCornerShape(12.dp)).border(1.dp, C.Line, RoundedCornerShape(12.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** Pede um texto por OverlayHost; [onOk] devolve a mensagem de erro ou null para fechar. */
fun askText(title: String, label: String, initial: String = "", secret: Boolean = false, onOk: (String) -> String?) {
    // A new askText call replaces whatever overlay is current. v and err are remembered inside the
    // overlay lambda, so they last as long as this dialog stays shown. ok stores what onOk returns
    // and clears OverlayHost only when that is null, and LaunchedEffect(Unit) focuses the field
    // once when the dialog first appears.
    OverlayHost.current = {
        var v by remember { mutableStateOf(initial) }
        var err by remember { mutableStateOf<String?>(null) }
        val ok = { err = onOk(v); if (err == null) OverlayHost.current = null }
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        DialogFrame(title) {
            // In secret mode every edit is cut down to digits and to at most 8 characters. For
            // example, typing "12a3" gives "123", and pasting "123456789" gives "12345678".
            Field(v, { v = if (secret) it.filter(Char::isDigit).take(8) else it }, label, Modifier.focusRequester(focus),
                secret = secret, digits = secret, onDone = ok)
            // The last error stays visible until the next OK or Enter replaces or clears it.
            err?.let { Text(it, color = C.Live, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // OK and Enter share the same ok lambda, so both go through onOk.
                AppButton("OK", onClick = ok)
                // Cancel closes the dialog without calling onOk.
                AppButton("Cancelar", Btn.GHOST) { OverlayHost.current = null }
            }
        }
    }
}

/** Pede o PIN do controle parental; certo: desbloqueia a sessão e chama [onOk]. */
fun askPin(onOk: () -> Unit) = askText("Controle parental", "PIN", secret = true) {
    // A correct PIN unlocks first and then runs onOk. Returning null then closes the dialog, while
    // a wrong PIN returns the message and keeps it open for another try.
    if (com.up10.megatv.data.Parental.verify(it)) { com.up10.megatv.data.Parental.unlock(); onOk(); null } else "PIN incorreto"
}

/** Título de seção. */
@Composable
fun Heading(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(vertical = 6.dp), color = C.Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)

/** Carregando (sem erro) ou o erro com "Tentar de novo". */
@Composable
fun LoadingOrError(error: String?, onRetry: () -> Unit) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // A null error means the load is still running, so a spinner is shown.
    if (error == null) androidx.compose.material.CircularProgressIndicator(color = C.Accent)
    else Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With an error, the message and a retry button replace the spinner, and onRetry decides
        // what is loaded again.
        Text(error, color = C.Live)
        AppButton("Tentar de novo", onClick = onRetry)
    }
}
