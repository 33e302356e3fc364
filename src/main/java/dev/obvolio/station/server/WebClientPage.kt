/*
 * Serves the browser viewer as one HTML string. page picks the Russian or English text table,
 * encodes it with js into a script object and inlines it into the page. The page's script reads
 * the token from the URL fragment, opens a WebSocket to /ws on the same host and sends hello. Only
 * after hello_ok does it build a receive-only RTCPeerConnection and send its offer. Answers and
 * ICE candidates are applied in arrival order through one promise chain, and notice, motion and
 * battery messages update the bar above the video.
 */
package dev.obvolio.station.server

/** Browser viewer served on `/`: one self-contained page, texts in Russian or English. */
object WebClientPage {
    /**
     * The keys must cover the status codes the station sends in hello_err and notice. The script
     * looks each code up and shows the raw key when it is missing.
     */
    private val en = mapOf(
        "title" to "Camera", "connecting" to "Connecting…", "waiting" to "Starting video…",
        "live" to "Live", "closed" to "Connection closed", "lost" to "Connection lost",
        "no_token" to "No token in the link", "bad_token" to "Invalid or expired link",
        "busy" to "Station is busy", "replaced" to "Opened elsewhere", "stopping" to "Station is stopping",
        "night_pool" to "Night mode is lagging", "motion" to "Motion!", "battery" to "Battery",
        "unmute" to "Unmute", "mute" to "Mute", "error" to "Error", "no_video" to "Camera is off",
    )
    /**
     * This map has the same keys as en; a key left out here would show as its raw name on Russian
     * pages.
     */
    private val ru = mapOf(
        "title" to "Камера", "connecting" to "Подключение…", "waiting" to "Запуск видео…",
        "live" to "В эфире", "closed" to "Соединение закрыто", "lost" to "Связь потеряна",
        "no_token" to "В ссылке нет токена", "bad_token" to "Ссылка неверна или устарела",
        "busy" to "Станция занята", "replaced" to "Открыто в другом месте", "stopping" to "Станция выключается",
        "night_pool" to "Ночной режим не успевает", "motion" to "Движение!", "battery" to "Батарея",
        "unmute" to "Включить звук", "mute" to "Выключить звук", "error" to "Ошибка", "no_video" to "Камера выключена",
    )

    /** JSON string literal that is also safe inside a `<script>` element. */
    private fun js(s: String): String = buildString {
        append('"')
        for (c in s) when {
            // The quote and the backslash get a backslash so the literal stays valid JSON.
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029' ->
                append("\\u").append(c.code.toString(16).padStart(4, '0'))
            else -> append(c)
        }
        append('"')
    }

    fun page(lang: String): String {
        // Any tag starting with ru, such as "ru-RU" or "RU", picks Russian; any other tag, such as
        // "de", falls back to English.
        val code = if (lang.lowercase().startsWith("ru")) "ru" else "en"
        // Gives an object literal such as {"title":"Camera",...}. Keys and values both go through
        // js because they are placed inside the script.
        val texts = (if (code == "ru") ru else en).entries.joinToString(",", "{", "}") { js(it.key) + ":" + js(it.value) }
        // Without t in the fragment, the script stops at no_token. Otherwise it keeps a viewerId
        // in localStorage, random when absent. done keeps hello_err and stopping texts from being
        // replaced by closed. The video starts muted, and tapping it or the button toggles sound.
        return """<!doctype html><html lang="$code"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title></title>
<style>body{margin:0;background:#000;color:#eee;font:16px sans-serif}
video{width:100vw;height:100vh;object-fit:contain;display:block}
#bar{position:fixed;top:0;left:0;right:0;display:flex;gap:10px;align-items:center;padding:8px;background:rgba(0,0,0,.5)}
#s{flex:1}#m{color:#f66;font-weight:bold}button{font:inherit;padding:6px 12px}</style></head>
<body><video id="v" autoplay playsinline muted></video>
<div id="bar"><span id="s"></span><span id="m"></span><span id="b"></span><button id="u"></button></div>
<script>(function(){
var T=$texts;
function g(i){return document.getElementById(i)}
var v=g('v'),u=g('u'),pc=null,done=false,q=Promise.resolve(),ms=new MediaStream();
function st(k,x){g('s').textContent=(T[k]||k)+(x?': '+x:'')}
function later(f){q=q.then(f).catch(function(e){st('error',e&&e.message)})}
document.title=T.title;u.textContent=T.unmute;
u.onclick=v.onclick=function(){v.muted=!v.muted;u.textContent=v.muted?T.unmute:T.mute;v.play().catch(function(){})};
var h=new URLSearchParams(location.hash.slice(1)),tok=h.get('t');
if(!tok){st('no_token');return}
var id=null;
try{id=localStorage.getItem('viewerId');if(!id){id=crypto.randomUUID?crypto.randomUUID():Math.random().toString(36).slice(2)+Date.now().toString(36);localStorage.setItem('viewerId',id)}}catch(e){}
var ws=new WebSocket('wss://'+location.host+'/ws');
function send(o){if(ws.readyState==1)ws.send(JSON.stringify(o))}
function start(){
pc=new RTCPeerConnection({iceServers:[]});
pc.addTransceiver('audio',{direction:'recvonly'});pc.addTransceiver('video',{direction:'recvonly'});
pc.ontrack=function(e){ms.addTrack(e.track);if(v.srcObject!==ms)v.srcObject=ms;v.play().catch(function(){})};
pc.onicecandidate=function(e){var c=e.candidate;if(c&&c.candidate)send({type:'ice',candidate:c.candidate,sdpMid:c.sdpMid,sdpMLineIndex:c.sdpMLineIndex||0})};
pc.onconnectionstatechange=function(){var s=pc.connectionState;if(s=='connected')st('live');else if(s=='failed'||s=='disconnected')st('lost')};
later(function(){return pc.createOffer().then(function(o){return pc.setLocalDescription(o)}).then(function(){send({type:'offer',sdp:pc.localDescription.sdp})})})}
ws.onopen=function(){st('connecting');send({type:'hello',token:tok,client:'web',name:'Browser',viewerId:id})};
ws.onmessage=function(e){var m;try{m=JSON.parse(e.data)}catch(x){return}
switch(m.type){
case 'hello_ok':if(m.station)document.title=m.station;st(m.video=='off'?'no_video':'waiting');start();break;
case 'hello_err':done=true;st(m.code);break;
case 'answer':later(function(){return pc.setRemoteDescription({type:'answer',sdp:m.sdp})});break;
case 'ice':later(function(){return pc.addIceCandidate({candidate:m.candidate,sdpMid:m.sdpMid,sdpMLineIndex:m.sdpMLineIndex})});break;
case 'notice':if(m.code=='night_pool_ok')st('live');else{st(m.code);if(m.code=='stopping')done=true}break;
case 'alert':g('m').textContent=m.event=='motion_on'?T.motion:'';break;
case 'battery':g('b').textContent=T.battery+' '+m.percent+'%'+(m.charging?' ⚡':'');break;
case 'ping':send({type:'pong'});break}};
ws.onclose=function(){if(!done)st('closed');if(pc)pc.close()};
addEventListener('pagehide',function(){send({type:'bye'})});
})()</script></body></html>"""
    }
}
