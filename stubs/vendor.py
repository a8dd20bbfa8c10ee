#!/usr/bin/env python3
"""Stand-in for the language-model vendors (the real ones can't be had here).

An OpenAI-compatible server on 127.0.0.1 only, answering as brain/ and brain/clients speak to it.
Routes match on the path's end, so any base URL prefix works (http://127.0.0.1:PORT/v1, .../api/v3):
  POST .../chat/completions            SSE stream when the request asks for `stream`, else one JSON reply
  GET  .../models                      the model list ModelListClient reads (text, image, video models)
  POST .../images/generations          data[0].url of a placeholder PNG made and served here
  POST .../music_generation            data.audio URL of a placeholder WAV, extra_info.music_duration, base_resp
  POST .../tts/unidirectional          speech: base64 `data` chunks, one JSON a line
  GET  .../contents/generations/tasks  the (empty) video task list
  GET  /media/<file>                   the placeholder media, no key needed
Every other route needs a key (Authorization: Bearer, or X-Api-Key): 401 with an OpenAI-style error
body without one.
A language model can't be rebuilt, so a chat request is answered with the tool call it forces
(tool_choice) or, when tools are only offered, the one that moves the job forward, its arguments
built from the request itself: the sources, sentence ⟨n⟩ and shot ⟦n⟧ numbers of the catalogue in
its messages, the user's goal and target length. Without tools it answers in plain text (the
probe's "回复一个字：好" with that word; a question about an image with a colour word: it can't see).
Usage: python3 stubs/vendor.py [port]  (0 picks a free port; the first line printed is the base URL
to give an account: a custom vendor's base URL, or a built-in vendor's base URL override).
"""
import base64, json, math, re, struct, sys, time, zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler


# ---- placeholder media -------------------------------------------------------------------------

def png(width=64, height=64, rgb=(70, 130, 200)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav(seconds=2.0, rate=8000, hz=440):
    frames = b"".join(struct.pack("<h", int(3000 * math.sin(2 * math.pi * hz * i / rate)))
                      for i in range(int(seconds * rate)))
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(frames)) + frames)


MEDIA = {"image.png": ("image/png", png()), "music.wav": ("audio/wav", wav()), "speech.wav": ("audio/wav", wav(0.5))}
MUSIC_MS = 2000

MODELS = [
    {"id": "standin-chat-260128", "name": "standin-chat", "version": "260128", "status": "Active",
     "task_type": ["TextGeneration"], "features": {"tools": {"function_calling": True}},
     "modalities": {"input_modalities": ["text", "image"]}},
    {"id": "standin-chat-260115", "name": "standin-chat", "version": "260115", "status": "Active",
     "task_type": ["TextGeneration"], "features": {"tools": {"function_calling": True}},
     "modalities": {"input_modalities": ["text", "image"]}},
    {"id": "standin-lite", "name": "standin-lite", "status": "Active", "task_type": ["TextGeneration"],
     "features": {"tools": {}}, "modalities": {"input_modalities": ["text"]}},
    {"id": "standin-image-251128", "name": "standin-image", "version": "251128", "status": "Active",
     "task_type": ["TextToImage"]},
    {"id": "standin-video-260128", "name": "standin-video", "version": "260128", "status": "Active",
     "task_type": ["TextToVideo"]},
]


# ---- reading the request ------------------------------------------------------------------------

def text_of(message):
    content = message.get("content")
    if isinstance(content, list):
        return "".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content or ""


def has_image(message):
    content = message.get("content")
    return isinstance(content, list) and any(p.get("type") == "image_url" for p in content if isinstance(p, dict))


def users(messages):
    return [text_of(m) for m in messages if m.get("role") == "user"]


def section(text, heading):
    """The JSON object that follows `heading` in a prompt, or None."""
    at = text.find(heading)
    start = text.find("{", at) if at >= 0 else -1
    if start < 0:
        return None
    try:
        return json.JSONDecoder().raw_decode(text[start:])[0]
    except ValueError:
        return None


def line_after(text, heading):
    at = text.find(heading)
    if at < 0:
        return ""
    rest = text[at + len(heading):].lstrip("\n")
    return rest.split("\n", 1)[0].strip()


CN = {"零": 0, "一": 1, "二": 2, "两": 2, "三": 3, "四": 4, "五": 5, "六": 6, "七": 7, "八": 8, "九": 9}


def number(word):
    if word.isdigit():
        return int(word)
    if "十" in word:
        tens, _, ones = word.partition("十")
        return CN.get(tens, 1) * 10 + CN.get(ones, 0)
    return CN.get(word)


def target_seconds(goal):
    """The length the user asked for, in seconds (a stated target first), or None."""
    length = r"([0-9]+|[零一二两三四五六七八九十]+)\s*(秒|s\b|分钟|min)"
    found = re.search("目标[^0-9零一二两三四五六七八九十]{0,4}" + length, goal) or re.search(length, goal)
    if not found:
        return None
    value = number(found.group(1))
    return value * 60 if value is not None and found.group(2) in ("分钟", "min") else value


def catalogue(text):
    """Sources of a transcript / footage catalogue: alias, name, duration, sentences and shots."""
    sources, current = [], None
    for line in text.split("\n"):
        head = re.match(r"=== 源 ([^「（\s]+)(?:「(.*)」)?（(\d+):(\d+)，(.*)）===", line)
        if head:
            current = {"id": head.group(1), "name": head.group(2) or head.group(1),
                       "duration": int(head.group(3)) * 60 + int(head.group(4)), "sentences": [], "shots": []}
            sources.append(current)
            continue
        if current is None:
            continue
        said = re.match(r"⟨(\d+)⟩ \[(\d+):(\d+)\] (.*?)(?: ⟪停顿.*⟫)?$", line)
        if said:
            current["sentences"].append({"n": int(said.group(1)), "at": int(said.group(2)) * 60 + int(said.group(3)),
                                         "text": said.group(4)})
            continue
        shot = re.match(r"⟦(\d+)⟧ \[[\d:]+–[\d:]+\] (\d+)s ?(.*)$", line)
        if shot:
            current["shots"].append({"n": int(shot.group(1)), "seconds": max(1, int(shot.group(2))),
                                     "labels": shot.group(3)})
    for source in sources:
        said = source["sentences"]
        for i, s in enumerate(said):
            end = said[i + 1]["at"] if i + 1 < len(said) else source["duration"]
            s["seconds"] = max(1, end - s["at"])
    return sources


def find_catalogue(messages):
    for text in reversed(users(messages)):
        found = catalogue(text)
        if found:
            return found, text
    return [], ""


def runs(numbers):
    """Consecutive runs of numbers: [0,1,2,5,6] -> [(0,2),(5,6)]."""
    out = []
    for n in numbers:
        if out and n == out[-1][1] + 1:
            out[-1][1] = n
        else:
            out.append([n, n])
    return [tuple(r) for r in out]


def pick(sources, target, shots=True):
    """Draft lines in source order until the estimated length reaches the target."""
    lines, total = [], 0
    for source in sources:
        if total >= target:
            break
        for kind in ("sentences", "shots"):
            if kind == "shots" and (not shots or source["sentences"]):
                continue
            taken = []
            for item in source[kind]:
                if total >= target:
                    break
                taken.append(item["n"])
                total += item["seconds"]
            if taken:
                lines.append({"sourceID": source["id"], kind: taken,
                              "purpose": "开场" if not lines else "推进"})
    if len(lines) > 1:
        lines[-1]["purpose"] = "收束"
    return lines


def default_target(sources):
    total = sum(s["duration"] for s in sources)
    return max(5, int(round(total * 0.6)))


# ---- tool arguments -----------------------------------------------------------------------------

def goal_of(messages):
    goal = ""
    for text in users(messages):
        if "用户目标：" in text:
            goal = line_after(text, "用户目标：")
    return "" if goal.startswith("（用户没有说明") else goal


def brief_args(messages, footage):
    sources, text = find_catalogue(messages)
    goal = goal_of(messages)
    named = re.findall(r"S\d+", goal.split("主要用素材", 1)[1]) if "主要用素材" in goal else []
    used = [s for s in sources if s["id"] in named] or sources
    target = target_seconds(goal) or default_target(used)
    brief = make_brief(used, target, text, footage, any(has_image(m) for m in messages))
    mood = re.search(r"配乐情绪：([^。]*)", goal)
    if mood and brief["musicMood"]:
        brief["musicMood"] = mood.group(1).strip()
    return {"brief": brief, "note": "按「%s」剪成约 %d 秒：%s开头，%d 段。" % (
        goal or "素材里最完整的一段", target, brief["hook"] or "第一个镜头", len(brief["scriptDraft"]))}


def make_brief(sources, target, text, footage, seen):
    lines = pick(sources, target, shots=footage)
    said = [s for source in sources for s in source["sentences"]]
    first = said[0]["text"] if said else ""
    if "原片已有字幕" in text:
        caption = "none"
    elif "画面底部偏亮" in text:
        caption = "bar"
    else:
        caption = "clean" if said else "none"
    mood = "" if "musicMood 留空" in text else "轻快"
    title = re.sub(r"[，。！？,.!?\s]", "", first)[:12] if first else sources[0]["name"][:12] if sources else ""
    return {"audience": "刷到这条的普通观众", "coreMessage": first or "这一趟的画面",
            "hook": first, "structure": [l["purpose"] for l in lines], "targetDurationSeconds": target,
            "keep": [], "drop": [], "tone": "口语、干脆", "musicMood": mood,
            "visualNotes": "看过画面，照目录顺序用" if seen else "未看画面",
            "scriptDraft": lines, "captionStyle": caption, "title": title}


def topics_args(messages):
    sources, text = find_catalogue(messages)
    count = 2
    asked = re.search(r"([0-9]+|[一二两三四五六七八])\s*条", goal_of(messages))
    if asked:
        count = max(1, min(8, number(asked.group(1)) or 2))
    said = [(s["id"], x) for s in sources for x in s["sentences"]]
    size = max(1, math.ceil(len(said) / count))
    topics = []
    for part in range(0, len(said), size):
        chunk = said[part:part + size]
        parts = [{"id": sid, "name": sid, "duration": 0, "shots": [],
                  "sentences": [x for i, x in chunk if i == sid]} for sid in dict.fromkeys(i for i, _ in chunk)]
        seconds = sum(x["seconds"] for _, x in chunk)
        topics.append({"brief": make_brief(parts, seconds, text, False, False),
                       "note": "从「%s」讲起" % chunk[0][1]["text"]})
    return {"topics": topics, "note": "素材够切 %d 条，每条一件事。" % len(topics)}


def segments_of(lines):
    """Plan segments (clips) for draft lines: one per consecutive run of sentences or shots."""
    out = []
    for line in lines:
        for kind, start, end in (("sentences", "startSentence", "endSentence"), ("shots", "startShot", "endShot")):
            for a, b in runs(line.get(kind) or []):
                out.append({"sourceID": line["sourceID"], start: a, end: b, "purpose": line.get("purpose", "")})
    return out


def revised(current, instruction, sources, target, footage, key):
    """The current plan changed as the instruction asks, in the few ways a stand-in understands."""
    segments = list(current.get(key, []))
    measured = re.search(r"实测(?:这版成片)?约 (\d+) 秒，目标 (\d+) 秒", instruction)
    dropped = re.search(r"删(?:掉|除)?第\s*([0-9]+)\s*段", instruction)
    if measured:
        segments = segments_of(pick(sources, int(measured.group(2)), shots=footage))
    elif dropped and len(segments) > 1 and 0 < int(dropped.group(1)) <= len(segments):
        del segments[int(dropped.group(1)) - 1]
    elif re.search(r"短|精简|压缩|太长", instruction) and len(segments) > 1:
        segments.pop()
    elif re.search(r"再长|长一点|多一点|补", instruction):
        segments = segments_of(pick(sources, target * 1.3, shots=footage))
    return segments


def plan_args(messages):
    text = users(messages)[-1]
    sources = catalogue(text)
    brief = section(text, "创作方案（Brief）：") or {}
    footage = "素材目录：" in text
    key = "segments" if footage else "clips"
    target = brief.get("targetDurationSeconds") or default_target(sources)
    styles = [s.strip() for s in line_after(text, "可用字幕样式：").split(",") if s.strip()]
    style = brief.get("captionStyle", "clean")
    style = style if style in styles or not styles else ("clean" if "clean" in styles else styles[0])
    current = section(text, "当前计划（")
    if current is not None:
        instruction = text.split("用户的修改要求：", 1)[1].split("\n\n", 1)[0].strip()
        plan = dict(current, **{key: revised(current, instruction, sources, target, footage, key)})
        return {"plan": plan, "note": "按「%s」改好了，%d 段。" % (instruction[:40], len(plan[key]))}
    segments = segments_of(brief.get("scriptDraft", [])) or segments_of(pick(sources, target, shots=footage))
    plan = {key: segments, "captionStyleID": style}
    title = brief.get("title", "")
    if footage:
        plan.update(musicMood=brief.get("musicMood", ""), title=title, targetDurationSeconds=target)
    elif title:
        plan["titleCard"] = {"text": title, "durationSeconds": 1.5}
    return {"plan": plan, "note": "照方案排了 %d 段，目标约 %d 秒。" % (len(segments), target)}


def review_args(messages):
    text = users(messages)[-1]
    brief = section(text, "编导方案：") or {}
    summary = text.split("你的成片计划：", 1)[-1].split("\n\n用户本轮的修改要求：", 1)[0].strip()
    parts = len([l for l in summary.split("\n") if l.strip()])
    result = {"passed": True, "summary": "照方案排好了（%d 行计划），开头用「%s」。" % (
        parts, brief.get("hook") or brief.get("coreMessage") or "第一段"),
        "issues": [], "suggestions": ["字幕换成黑底条", "删掉第 2 段"] if parts > 1 else ["字幕换成黑底条"]}
    if "用户本轮的修改要求：" in text:
        result["instructionHandled"] = True
    return result


def diagnose_args(messages):
    sources, _ = find_catalogue(messages)
    aliases = [s["id"] for s in sources]
    shots = sum(len(s["shots"]) for s in sources)
    voiced = [s["id"] for s in sources if s["sentences"]]
    total = sum(s["duration"] for s in sources)
    options = [{"title": "快剪合集", "pitch": "一分钟看完这一趟的好画面", "targetDurationSeconds": max(5, min(30, total // 2)),
                "usesSources": aliases, "musicMood": "轻快", "style": "快剪、跟音乐节奏、每镜 1–2 秒"},
               {"title": "旁白带画面" if voiced else "慢慢看", "pitch": "跟着说话的人走一遍" if voiced else "留足时间看每个镜头",
                "targetDurationSeconds": max(5, int(total * 0.7)), "usesSources": voiced or aliases,
                "musicMood": "舒缓", "style": "画面跟着旁白走" if voiced else "每镜 3–4 秒"}]
    return {"summary": "%d 个源，共 %d 秒、%d 个镜头，%s。" % (
        len(sources), total, shots, "有旁白（%s）" % "、".join(voiced) if voiced else "没有人声"), "options": options}


def inspect_args(messages, shots):
    sources, _ = find_catalogue(messages)
    if shots:
        wanted = [{"sourceID": s["id"], "shot": x["n"]} for s in sources for x in s["shots"][:2]]
    else:
        wanted = [{"sourceID": s["id"], "sentence": x["n"]} for s in sources for x in s["sentences"][:2]]
    return {("shots" if shots else "frames"): wanted[:10], "reason": "开头的画面能不能用"}


def choose(request):
    """(tool name, arguments) for a chat request, or (None, text) for a plain reply."""
    messages = request.get("messages", [])
    offered = [t["function"]["name"] for t in request.get("tools", [])]
    choice = request.get("tool_choice")
    if not offered:
        asked = users(messages)[-1] if users(messages) else ""
        if any(has_image(m) for m in messages):
            return None, "红"
        return None, asked.rsplit("：", 1)[-1].strip()[:1] or "好"
    name = choice["function"]["name"] if isinstance(choice, dict) else None
    if name is None:
        looked = any(text_of(m).startswith("我要看这些") for m in messages if m.get("role") == "assistant")
        asked = any(m.get("role") == "assistant" for m in messages)
        goal = goal_of(messages)
        if len(offered) == 1:
            name = offered[0]
        elif not looked and ({"inspect_frames", "inspect_shots"} & set(offered)):
            name = "inspect_shots" if "inspect_shots" in offered else "inspect_frames"
        elif len(goal) < 2 and not asked and "ask_user" in offered:
            name = "ask_user"
        elif "propose_topics" in offered and re.search(r"[0-9一二两三四五六七八]\s*条|多条|几条", goal):
            name = "propose_topics"
        else:
            name = "propose_brief"
    footage = any("素材目录：" in t for t in users(messages))
    builders = {
        "propose_brief": lambda: brief_args(messages, footage),
        "ask_user": lambda: {"question": "这条片给谁看、想剪多长？"},
        "propose_topics": lambda: topics_args(messages),
        "inspect_frames": lambda: inspect_args(messages, False),
        "inspect_shots": lambda: inspect_args(messages, True),
        "propose_plan": lambda: plan_args(messages),
        "review_result": lambda: review_args(messages),
        "diagnose_footage": lambda: diagnose_args(messages),
    }
    return name, json.dumps(builders.get(name, lambda: {})(), ensure_ascii=False)


# ---- HTTP ---------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorised(self):
        bearer = self.headers.get("Authorization", "")
        if bearer.startswith("Bearer ") and bearer[7:].strip() or self.headers.get("X-Api-Key", "").strip():
            return True
        self.reply(401, {"error": {"message": "Incorrect API key provided: no key was sent.",
                                   "type": "invalid_request_error", "code": "invalid_api_key"}})
        return False

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.startswith("/media/") and path[7:] in MEDIA:
            kind, data = MEDIA[path[7:]]
            return self.reply(200, data, kind)
        if not self.authorised():
            return
        if path.endswith("/models"):
            return self.reply(200, {"object": "list", "data": MODELS})
        if path.endswith("/contents/generations/tasks"):
            return self.reply(200, {"items": [], "total": 0})
        self.reply(404, {"error": {"message": "not found: " + path, "type": "invalid_request_error"}})

    def do_POST(self):
        path = self.path.split("?")[0]
        request = self.body()
        if not self.authorised():
            return
        base = self.server.base_url
        if path.endswith("/chat/completions"):
            return self.chat(request)
        if path.endswith("/images/generations"):
            return self.reply(200, {"created": int(time.time()), "data": [{"url": base + "/media/image.png", "size": "64x64"}]})
        if path.endswith("/music_generation"):
            if not request.get("prompt"):
                return self.reply(200, {"base_resp": {"status_code": 2013, "status_msg": "invalid params: prompt is required"}})
            return self.reply(200, {"data": {"audio": base + "/media/music.wav", "status": 2},
                                    "extra_info": {"music_duration": MUSIC_MS}, "base_resp": {"status_code": 0, "status_msg": "success"}})
        if path.endswith("/tts/unidirectional"):
            audio = MEDIA["speech.wav"][1]
            half = len(audio) // 2
            lines = [{"code": 0, "data": base64.b64encode(part).decode()} for part in (audio[:half], audio[half:])]
            lines.append({"code": 20000000, "message": "OK", "data": None})
            return self.reply(200, "\n".join(json.dumps(l) for l in lines).encode())
        self.reply(404, {"error": {"message": "not found: " + path, "type": "invalid_request_error"}})

    def chat(self, request):
        name, payload = choose(request)
        prompt = len(json.dumps(request.get("messages", []), ensure_ascii=False)) // 4
        usage = {"prompt_tokens": prompt, "completion_tokens": max(1, len(payload) // 4),
                 "total_tokens": prompt + max(1, len(payload) // 4)}
        head = {"id": "chatcmpl-standin", "created": int(time.time()), "model": request.get("model", "")}
        call = {"id": "call_" + (name or ""), "type": "function", "function": {"name": name, "arguments": payload}}
        finish = "tool_calls" if name else "stop"
        if not request.get("stream"):
            message = {"role": "assistant", "content": None, "tool_calls": [call]} if name else \
                {"role": "assistant", "content": payload}
            return self.reply(200, dict(head, object="chat.completion", usage=usage,
                                        choices=[{"index": 0, "message": message, "finish_reason": finish}]))
        deltas = [{"role": "assistant", "content": ""}]
        if name:
            deltas.append({"tool_calls": [{"index": 0, "id": call["id"], "type": "function",
                                           "function": {"name": name, "arguments": ""}}]})
            deltas += [{"tool_calls": [{"index": 0, "function": {"arguments": payload[i:i + 48]}}]}
                       for i in range(0, len(payload), 48)]
        else:
            deltas += [{"content": payload[i:i + 8]} for i in range(0, len(payload), 8)]
        chunks = [dict(head, object="chat.completion.chunk", choices=[{"index": 0, "delta": d, "finish_reason": None}])
                  for d in deltas]
        chunks.append(dict(head, object="chat.completion.chunk", choices=[{"index": 0, "delta": {}, "finish_reason": finish}]))
        if (request.get("stream_options") or {}).get("include_usage"):
            chunks.append(dict(head, object="chat.completion.chunk", choices=[], usage=usage))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        for chunk in chunks:
            self.wfile.write(("data: %s\n\n" % json.dumps(chunk, ensure_ascii=False)).encode())
            self.wfile.flush()
        self.wfile.write(b"data: [DONE]\n\n")
        self.close_connection = True

    def log_message(self, *args):
        pass


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    server.daemon_threads = True
    server.base_url = "http://127.0.0.1:%d" % server.server_address[1]
    print(server.base_url, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
