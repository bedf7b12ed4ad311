/*
 * The licence screen: the client code, what the subscription gives, the plans and the Pix
 * purchase (the order is polled until paid, then its key is activated), and activation by key.
 * While the licence is not usable it is the only screen.
 */
package com.up10.megatv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.up10.megatv.AppState
import com.up10.megatv.activationCheck
import com.up10.megatv.data.License
import com.up10.megatv.data.LicencaCompra
import com.up10.megatv.data.LicenseStatus
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fixed list of feature rows shown under the client code, each with an icon, its tint and a label.
 */
private val feats = listOf(
    Feat(Icons.Filled.PlayArrow, C.Accent, "Canais ao vivo com guia de programação"),
    Feat(Icons.Filled.Star, C.Gold, "Filmes e séries com trailer"),
    Feat(Icons.Filled.Favorite, C.Live, "Favoritos e continuar assistindo"),
    Feat(Icons.Filled.Lock, C.Accent2, "Controle parental com PIN"),
)

/**
 * The purchase path runs from a plan card through pixCompraComprar to an order, then the order's
 * polling effect, then done. The key path runs from the field through pixCompraAtivar to done.
 * Both share busy and error.
 */
@Composable
fun LicenseScreen(app: AppState, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A key of produceState below; the retry button increments it to fetch the plans again.
    var attempt by remember { mutableIntStateOf(0) }
    // Starts as null, which shows the spinner. On a retry, produceState restarts its producer
    // without resetting the value, so the old reply stays shown until the new one arrives.
    val plans by produceState<LicencaCompra.Resp?>(null, attempt) { value = withContext(Dispatchers.IO) { pixCompraPlanos() } }
    // The order being paid for. Each new value restarts the polling effect, and null stops it.
    var order by remember { mutableStateOf<LicencaCompra.Resp?>(null) }
    // Guards against a second purchase or key activation starting while one is running.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var key by remember { mutableStateOf("") }
    // Refreshes the licence so Root's gate sees the new status, shows the message, then closes.
    // Closing clears buying in Root, and with a usable licence Root then shows home.
    val done = { msg: String -> License.refresh(); app.notice = msg; onClose() }
    // The loop checks every 5 s until the subscription is active, the order changes, or the screen
    // leaves composition, which cancels the wait.
    LaunchedEffect(order) {
        val o = order ?: return@LaunchedEffect
        while (true) {
            delay(5000)
            val st = withContext(Dispatchers.IO) { pixCompraStatus(o) }
            withContext(Dispatchers.IO) { activationCheck() }
            // An Active or Lifetime status after the activation check ends the wait even if this
            // order was never reported paid.
            if (License.status is LicenseStatus.Active || License.status is LicenseStatus.Lifetime) { done("Assinatura ativada!"); break }
            val chave = st.chave
            // Only a "pago" state that carries a key is activated. A refused key shows its
            // message, and the loop tries that key again 5 s later.
            if (st.estado == "pago" && chave != null) {
                val err = withContext(Dispatchers.IO) { pixCompraAtivar(chave) }
                if (err == null) { done("Assinatura ativada!"); break } else error = err
            }
        }
    }
    // Read on every recomposition. An Expired status with a saved key means the subscription ran
    // out, Expired without one means the trial ran out, and any other status gets the purchase
    // title.
    val st = License.status
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when { st is LicenseStatus.Expired && st.hadKey -> "Sua assinatura venceu"; st is LicenseStatus.Expired -> "Seu período de teste acabou"; else -> "Assinar o MegaTV" },
                Modifier.weight(1f), color = C.Text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            )
            // Closing is offered only with a usable licence; while it is unusable, Root shows this
            // screen whatever the buying flag holds.
            if (st.usable) AppButton("Fechar", Btn.GHOST, onClick = onClose)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Código do aparelho:", color = C.TextDim)
            // Selectable so the user can copy the code that a key must be made for.
            SelectionContainer { Text(License.clientCode, color = C.Accent, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
        feats.forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(f.icon, null, Modifier.size(22.dp), tint = f.color)
                Text(f.name, color = C.Text)
            }
        }
        Heading("Planos")
        val p = plans
        // A null reply means still loading; a reply with erro shows the message and a retry
        // button; any other reply lists its plans, and a null list shows no cards.
        when {
            p == null -> CircularProgressIndicator(color = C.Accent)
            p.erro != null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(p.erro, color = C.Live)
                AppButton("Tentar de novo", Btn.SECONDARY) { attempt++ }
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                p.planos.orEmpty().forEach { pl ->
                    val shape = RoundedCornerShape(10.dp)
                    Column(
                        Modifier.width(220.dp).background(C.Card, shape).border(2.dp, if (pl.destaque) C.Gold else C.Line, shape)
                            .activate {
                                // A tap while a purchase or activation runs is ignored; otherwise
                                // the previous error is cleared.
                                if (busy) return@activate
                                busy = true; error = null
                                // Launched in the screen's scope, so leaving the screen cancels
                                // the request.
                                scope.launch {
                                    val r = withContext(Dispatchers.IO) { pixCompraComprar(pl) }
                                    // A successful reply becomes the order and starts polling;
                                    // buying another plan replaces the order and restarts the loop
                                    // for it.
                                    if (r.erro != null) error = r.erro else order = r
                                    busy = false
                                }
                            }.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        if (pl.destaque) Text("MAIS VANTAJOSO", color = C.Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(pl.nome.orEmpty(), color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // A plan without a day count shows "0 dias".
                        Text("${pl.dias ?: 0} dias", color = C.TextDim)
                        Text(pl.preco_texto.orEmpty(), color = C.Accent, fontSize = 18.sp)
                        pl.obs?.let { Text(it, color = C.TextDim, fontSize = 12.sp) }
                    }
                }
            }
        }
        // Shown while an order exists; it stays until done closes the screen, since nothing here
        // clears it.
        order?.let { o ->
            Column(Modifier.fillMaxWidth().background(C.Panel, RoundedCornerShape(10.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Pix de ${o.valor_texto.orEmpty()} — plano ${o.plano.orEmpty()}, pedido ${o.pedido}", color = C.Text, fontWeight = FontWeight.Bold)
                SelectionContainer { Text(o.pix.orEmpty(), color = C.TextDim, fontSize = 12.sp) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppButton("Copiar código Pix", Btn.SECONDARY) {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(o.pix.orEmpty()), null)
                        app.notice = "Código Pix copiado"
                    }
                    // expira is taken as Unix seconds and multiplied into milliseconds; zero or
                    // less hides the time.
                    if (o.expira > 0) Text("Vale até ${SimpleDateFormat("HH:mm").format(Date(o.expira * 1000))}", color = C.TextDim, fontSize = 13.sp)
                    Text("Aguardando o pagamento…", color = C.Gold, fontSize = 13.sp)
                }
            }
        }
        Heading("Já tenho uma chave")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shared by the field's done action and the button. A blank key shows an error with no
            // request, and a busy screen ignores the tap. The key is trimmed and goes through
            // pixCompraAtivar, not License.activate.
            val activate = {
                if (key.isBlank()) error = "Digite a chave."
                else if (!busy) {
                    busy = true; error = null
                    scope.launch {
                        val err = withContext(Dispatchers.IO) { pixCompraAtivar(key.trim()) }
                        // busy is cleared before done, so a failed key can be retried at once.
                        busy = false
                        if (err == null) done("Chave ativada!") else error = err
                    }
                }
            }
            Field(key, { key = it }, "Chave", Modifier.width(360.dp), onDone = activate)
            AppButton("Ativar", enabled = !busy, onClick = activate)
        }
        // One message slot for purchase, polling and key errors; a new purchase or activation
        // clears it.
        error?.let { Text(it, color = C.Live) }
    }
}
