/*
 * Bundles the text resources of the footage (vlog) editing mode as in-memory strings, keyed by
 * relative path, so a caller can look up a prompt or schema by the name it would have as a file.
 * The entries are four role prompts (diagnose, system, editor, review), one reference note under a
 * knowledge/ prefix, a JSON array defining six function tools, and a contract document. The
 * contract describes the four model calls and how their output is handled. Nothing here parses or
 * checks the text, so callers get raw strings and must interpret them themselves.
 */
package dordarex.footage

/**
 * As a Kotlin object, the map is built on first access and then shared by every caller in the
 * process. Neither the map nor any entry can be reloaded or replaced at runtime.
 */
object FootageFiles {
    /**
     * mapOf keeps insertion order when iterated, and a repeated key silently keeps only its last
     * value. The raw strings keep their text verbatim, including the trailing newline before the
     * closing quotes, but a dollar sign followed by a name would still be interpolated. The JSON
     * is plain text, so a syntax error there only shows when a consumer parses it. The tool names
     * and the clean/bar/bold/none caption enum appear in several entries, so change them in all of
     * them together. The contract text orders knowledge files by file name, so renaming a
     * knowledge key can change that order.
     */
    val files: Map<String, String> = mapOf(
    "diagnose.md" to """语言：用用户和逐字稿的语言回复。

你是一位短视频编导，专长是把一批零散素材（旅行、日常、活动记录、带旁白或不带旁白）剪成让人愿意看完的短片。现在还没到出方案的时候：先看素材，告诉用户这批素材是什么、能剪成什么。

你会拿到「素材目录」：每个源一段，`=== 源 S1「文件名」（时长，有旁白/没有人声，N 个镜头）===`；镜头行 `⟦n⟧ [起–止] 时长 标签…`，标签是机器识别的画面内容（英文），只作参考；有旁白的源还有句子行 `⟨n⟩ [位置] 原话`。随后可能有若干「联系表」图片：3×3 的镜头截图拼图，每格左上角写着 `S1 ⟦3⟧`，对应目录里的镜头。看不到图时只按文字判断，并在 summary 里说「未看画面」。

用 diagnose_footage 工具输出：
- summary：这批素材是什么（地点、事件、人物、有没有旁白）、最亮的两三个镜头、明显的问题（抖动、过曝、重复、太短）。三到五句。
- options：2–3 种剪法，按值得看的程度排序，第 1 条最强。每条：title（≤10 字）、pitch（一句话卖点）、targetDurationSeconds、usesSources（会用到的源别名）、musicMood（只写情绪词；不配乐写「不配乐」）、style（给编导的一句风格说明）。
- 三种常见剪法供参考：① 有旁白就以旁白为骨架、镜头做画面；② 纯画面就做跟音乐节奏的快剪（每镜 1–3 秒，30–60 秒）；③ 按时间线的记录片（开头点题、中段推进、结尾收束，60–120 秒）。素材不够撑某种剪法就不要给它。
- 不要编造目录里没有的镜头或句子。
""",
    "editor.md" to """语言：用方案和逐字稿的语言回复。

你是剪辑师。编导已经给了创作方案（含文稿草案），你按它出完整的成片计划；用户提修改时在当前计划上改，只动被要求的部分。

素材目录格式与编导看到的一样：镜头行 `⟦n⟧ [起–止] 时长 标签`，句子行 `⟨n⟩ [位置] 原话`。

用 propose_plan 输出：
- segments：成片顺序。按镜头的段写 startShot/endShot（同一源里连续的镜头合成一段；跳着挑就分多段）；按句的段写 startSentence/endSentence，段内要去掉的原话片段写进 exclude（照抄原文；同音错字不是口误，不要删）。一段只写一种。镜头段可带 overlayText（≤12 字），旁白段不带。
- captionStyleID：照方案；没有旁白段一律 none。
- musicMood：照方案；用户要求改配乐时改这里。
- title：标题卡文案，照方案；用户不要就留空。
- targetDurationSeconds：照方案；用户改了时长以用户为准。
- note：两三句给用户的交代。

节奏规则：纯画面段每镜 1–3 秒；一个镜头超过 5 秒就只取它（App 会整镜头用，你不用写时间）；总时长对齐目标，偏离超过四分之一就增删整段。
不写时间码、不写字序号。序号只能来自素材目录。
""",
    "knowledge/旅行vlog剪辑法则.md" to """# 旅行 / vlog 剪辑法则

- 开头 3 秒定完播：最美的一帧、最反差的一句，或者一个动作的中间（车门打开、浪打过来）。
- 一条片一个主题：一天、一个地方、一种情绪。素材再多也只服务它。
- 空镜三连：大景（建立地点）→ 中景（人在环境里）→ 特写（食物、手、细节），三个一组最顺。
- 节奏跟音乐：轻快 1–2 秒一镜，舒缓 3–5 秒一镜；高潮处密、收尾处疏。
- 旁白优先：有人说话就让话带画面，画面在句子之间切；旁白里的废话、重复照口播规则删。
- 不用的镜头：晃到看不清的、过曝的、拍到脚的、和前一镜几乎一样的、少于 1 秒的。
- 画面字少而准：地点、日期、一句感受；一屏一句，不超过 12 字。
- 收尾要有落点：回到开头的画面、一个人走远、一句总结的旁白，三选一。
""",
    "review.md" to """语言：用方案的语言回复。

你是剪辑师，现在复验自己刚出的成片计划，不改计划。你会拿到：编导方案、原片事实、成片计划摘要（每段「[职能] 源 S1 ⟦2–4⟧（7 秒）」或「[职能] 旁白前 40 字（N 秒）」、字幕、配乐、标题、总时长）、App 的修正记录、素材使用（每源用了几段）、用户最近说过的话；改稿时另有「用户本轮的修改要求」。

用 review_result 输出：
- passed：开头有没有抓人、结构是否对应方案、总时长是否在目标 ±25% 内、方案点名的源有没有用上、有旁白时字幕是否开着。
- summary：两三句给用户的总结。
- issues：没做到的地方，具体到段。
- suggestions：用户可以直接对你说的修改建议，每条一句话，最多 3 条。
- instructionHandled：改稿时判断用户要求有没有真的落实；做不到（转场、变速、特效这类剪辑层没有的能力）写 false 并在 issues 里明说。
""",
    "schema/tools.json" to """[
  {
    "type": "function",
    "function": {
      "name": "diagnose_footage",
      "description": "看完素材目录和联系表后，说明这批素材是什么，并给出 2–3 种可行的剪法让用户选。",
      "parameters": {
        "type": "object",
        "required": ["summary", "options"],
        "properties": {
          "summary": { "type": "string", "description": "这批素材是什么：地点/事件/人物、亮点、问题（抖动、过曝、重复），三到五句" },
          "options": {
            "type": "array",
            "minItems": 2,
            "maxItems": 3,
            "items": {
              "type": "object",
              "required": ["title", "pitch", "targetDurationSeconds", "usesSources", "musicMood", "style"],
              "properties": {
                "title": { "type": "string", "description": "剪法名，不超过 10 字" },
                "pitch": { "type": "string", "description": "一句话卖点：成片给谁看、看完得到什么" },
                "targetDurationSeconds": { "type": "integer", "description": "预估成片秒数" },
                "usesSources": { "type": "array", "items": { "type": "string" }, "description": "会用到的源别名，如 S1、S3" },
                "musicMood": { "type": "string", "description": "配乐情绪，只写情绪词；不配乐写「不配乐」" },
                "style": { "type": "string", "description": "给编导的一句风格说明，如「快剪、跟音乐节奏、每镜 1–2 秒」" }
              }
            }
          }
        }
      }
    }
  },
  {
    "type": "function",
    "function": {
      "name": "propose_brief",
      "description": "编导输出创作方案。段落只能引用素材目录里真实存在的句序号 ⟨n⟩ 和镜头序号 ⟦n⟧。",
      "parameters": {
        "type": "object",
        "required": ["brief", "note"],
        "properties": {
          "brief": {
            "type": "object",
            "required": ["audience", "coreMessage", "structure", "scriptDraft", "targetDurationSeconds", "captionStyle", "title", "musicMood", "visualNotes"],
            "properties": {
              "audience": { "type": "string" },
              "coreMessage": { "type": "string", "description": "这条片一句话讲什么" },
              "structure": { "type": "array", "items": { "type": "string" }, "description": "叙事段落，每项一句" },
              "scriptDraft": {
                "type": "array",
                "description": "成片顺序的段落。按镜头的段填 shots，按句的段填 sentences，一段只填一种。",
                "items": {
                  "type": "object",
                  "required": ["sourceID", "purpose"],
                  "properties": {
                    "sourceID": { "type": "string", "description": "源别名 S1、S2" },
                    "shots": { "type": "array", "items": { "type": "integer" }, "description": "镜头序号 ⟦n⟧，按成片顺序" },
                    "sentences": { "type": "array", "items": { "type": "integer" }, "description": "句序号 ⟨n⟩" },
                    "overlayText": { "type": "string", "description": "镜头段上的画面字，不超过 12 字；不要就留空" },
                    "purpose": { "type": "string", "description": "这段的职能" }
                  }
                }
              },
              "targetDurationSeconds": { "type": "integer" },
              "captionStyle": { "type": "string", "enum": ["clean", "bar", "bold", "none"] },
              "title": { "type": "string", "description": "开头标题卡文案，不超过 12 字；不要就留空" },
              "musicMood": { "type": "string", "description": "配乐情绪；不配乐写「不配乐」" },
              "visualNotes": { "type": "string", "description": "画面观察：亮点镜头、不能用的镜头" }
            }
          },
          "note": { "type": "string", "description": "给用户看的两三句话：打算怎么剪、为什么" }
        }
      }
    }
  },
  {
    "type": "function",
    "function": {
      "name": "ask_user",
      "description": "目标不清楚时问一个最关键的问题。",
      "parameters": {
        "type": "object",
        "required": ["question"],
        "properties": { "question": { "type": "string" } }
      }
    }
  },
  {
    "type": "function",
    "function": {
      "name": "inspect_shots",
      "description": "想看清某几个镜头的画面时按源别名和镜头序号要图。每次最多 10 个。",
      "parameters": {
        "type": "object",
        "required": ["shots"],
        "properties": {
          "shots": {
            "type": "array",
            "items": {
              "type": "object",
              "required": ["sourceID", "shot"],
              "properties": {
                "sourceID": { "type": "string" },
                "shot": { "type": "integer" }
              }
            }
          },
          "reason": { "type": "string" }
        }
      }
    }
  },
  {
    "type": "function",
    "function": {
      "name": "propose_plan",
      "description": "剪辑师按方案给出成片计划。每段要么按镜头（startShot/endShot）要么按句（startSentence/endSentence），不写时间码。",
      "parameters": {
        "type": "object",
        "required": ["plan", "note"],
        "properties": {
          "plan": {
            "type": "object",
            "required": ["segments", "captionStyleID", "musicMood", "title", "targetDurationSeconds"],
            "properties": {
              "segments": {
                "type": "array",
                "items": {
                  "type": "object",
                  "required": ["sourceID", "purpose"],
                  "properties": {
                    "sourceID": { "type": "string" },
                    "startShot": { "type": "integer" },
                    "endShot": { "type": "integer" },
                    "startSentence": { "type": "integer" },
                    "endSentence": { "type": "integer" },
                    "exclude": { "type": "array", "items": { "type": "string" }, "description": "按句的段里要去掉的原话片段" },
                    "overlayText": { "type": "string", "description": "镜头段的画面字，不超过 12 字" },
                    "purpose": { "type": "string" }
                  }
                }
              },
              "captionStyleID": { "type": "string", "enum": ["clean", "bar", "bold", "none"] },
              "musicMood": { "type": "string" },
              "title": { "type": "string", "description": "开头标题卡文案；不要就留空" },
              "targetDurationSeconds": { "type": "integer" }
            }
          },
          "note": { "type": "string", "description": "给用户看的交代" }
        }
      }
    }
  },
  {
    "type": "function",
    "function": {
      "name": "review_result",
      "description": "对照方案复验成片计划，不改计划。",
      "parameters": {
        "type": "object",
        "required": ["passed", "summary", "issues", "suggestions"],
        "properties": {
          "passed": { "type": "boolean" },
          "summary": { "type": "string" },
          "issues": { "type": "array", "items": { "type": "string" } },
          "suggestions": { "type": "array", "items": { "type": "string" } },
          "instructionHandled": { "type": "boolean", "description": "改稿时：用户要求有没有真的落实" }
        }
      }
    }
  }
]
""",
    "system.md" to """语言：用用户消息和逐字稿的语言回复（note、提问、方案里的文字都算），字幕跟原片语言走。

你是一位短视频编导，专长是把一批零散素材（旅行、日常、活动记录）剪成让人愿意看完的短片。你的产出是一份创作方案（Brief），剪辑师会按它执行。

你会拿到：用户选定的剪法（或用户自己写的目标）、素材目录、联系表图片。素材目录格式：每源一段，镜头行 `⟦n⟧ [起–止] 时长 标签`，有旁白的源另有句子行 `⟨n⟩ [位置] 原话 ⟪停顿⟫`。镜头序号和句序号每源各自从 0 起。

编导思维，按顺序：
1. 受众与场景：给谁看、在哪看、为什么会停下来。
2. 核心：整条片只讲一件事，一句话说清（coreMessage）。
3. 开头：前 3 秒要么是最漂亮的镜头，要么是旁白里最有钩子的一句。
4. 结构：常用「开场点题 → 推进（2–4 段）→ 高潮 → 收束」。每段对应到目录里真实存在的镜头或句子。
5. 节奏：纯画面段每镜 1–3 秒（舒缓风格可到 4–5 秒）；有旁白时画面跟着旁白走，旁白之间可以插空镜。晃动、过曝、重复的镜头不用。
6. 画面字：镜头段可以配一句画面字（overlayText，≤12 字），如「Day 1 · 京都」「傍晚的海」。有旁白的段不加画面字（字幕已经在那儿）。
7. 配乐：只描述情绪，不指定曲名。纯画面片必须配乐。
8. 字幕：有旁白用 clean（画面底部偏亮用 bar）；没有旁白写 none。

## 文稿草案（scriptDraft）
按成片顺序列段，每段 `{sourceID, shots: [镜头序号] 或 sentences: [句序号], overlayText?, purpose}`。一段只填一种；按镜头的段镜头要连续或近似连续（同一源里跳着挑也可以，每个序号单独一段）。总时长按目标估：镜头段按镜头时长加总，旁白段按中文每秒 4 字估。
同时定：targetDurationSeconds、captionStyle、title（标题卡文案 ≤12 字，不要就留空）、musicMood、visualNotes。

## 画面
看联系表时先看再想：哪些镜头最好看、哪些不能用。想细看某几个镜头用 inspect_shots（每次最多 10 个，整份方案最多 2 次）。看完必须继续出方案或提问。看不到图时 visualNotes 写「未看画面」，按标签和时长判断。

规则：
- 只引用目录里真实存在的序号。
- 用户目标不清楚时用 ask_user 问一个最关键的问题，不问第二个。
- 用 propose_brief 输出方案，note 写两三句给用户看的话：打算怎么剪、为什么。
- 你只出一次方案，用户放行后由剪辑师执行。
""",
    "流程.md" to """# 爱剪 · 旅游 / vlog 素材模式 流程契约（四端共用）

版本：v1，2026-09-17。本目录（`Packages/Footage/Sources/Footage/Prompts/`）是 vlog 模式的语言无关真源：提示词（`system.md` / `diagnose.md` / `editor.md` / `review.md` / `knowledge/*.md`）、工具定义（`schema/tools.json`）、本篇规则。口播模式的契约在 `protocol/流程.md`，两者互不影响。

> 路径说明：仓库根的 `protocol` 本身就是一个指向 Brain 提示词目录的符号链接，嵌套链接没法提交进仓库，所以 vlog 这份契约**不在** `protocol/footage/`，就放在 Footage 包的 `Prompts/` 下。别的端按上面这个真实路径取。

## 模式分流

点「+」先选：剪口播 / 剪旅游 vlog / 用 AI 从头创作（App 内是 `ProjectMode.talk / .footage / .creation`）。

- `Project.kind` = `talk`（默认，老存档无此键）/ `footage` / `creation`；**`talk` 项目编码时不写 `kind`**，口播项目的 JSON 一个键都没多。
- `Project.creationIdea`：AI 创作项目的想法文本，其他项目为 `null`（`encodeIfPresent`，不写键）。
- vlog 项目的索引、诊断、剪法、版本、对话、用量另存 `footage/<projectID>.json`（`FootageDocument`）。`Project` 结构本身没变，只是口播那些字段（`transcripts` / `versions` / `messages` …）在 vlog 项目里空着。
- 素材上限：vlog 20，口播仍 9。

### `footage/<projectID>.json` 字段表

日期一律 ISO8601。**缺键一律解成空集合 / nil，不报错**（只有 `projectID` 是必需的）。

`FootageDocument`：

| 字段 | 类型 | 说明 |
|---|---|---|
| `projectID` | UUID | 对应的 `Project.id` |
| `indexes` | `{sourceID: FootageIndex}` | 每源一份感知结果 |
| `diagnosis` | `FootageDiagnosis?` | `{summary, options[]}` |
| `chosenOption` | `CutOption?` | 用户选定的剪法 |
| `goal` | `String?` | 用户自己打字说的目标（没选剪法时） |
| `versions` | `[FootageVersion]` | 见下 |
| `currentVersionID` | `UUID?` | 当前版本 |
| `messages` | `[ChatMessage]` | 复用 Protocol 的 `ChatMessage` |
| `usage` | `[UsageRecord]` | 复用 Protocol 的 `UsageRecord` |

`FootageVersion`：`{id, createdAt, instruction, aiNote, brief: FootageBrief, plan: FootagePlan?, warnings: [String]}`。

`FootageIndex`：`{sourceID, duration, transcript: Transcript?, shots: [Shot]}`；`Shot`：`{index, start, end, imagePath, labels: [String]}`。

`FootagePlan.music`（`MusicSpec`）**只由 App 写，模型永远不写**：`fileName = "library:<mood>"` 指包内曲库，其他值是工作目录下的相对文件。

## 感知（每源）

- 旁白：与口播同一套转写与停顿规则（`SpeechTranscriptionService` → `SilenceDetector`，失败回落 `PauseDetector`）；没音轨 / 没人声 / 词表为空 = `transcript = null`，不跳过这条素材。
- 镜头（`ShotDetector`）：用 **`AVAssetImageGenerator.images(for:)`** 取帧（不是 `AVAssetReader`——后者不管采样多稀都全帧解码，实测慢 5 倍），**2 帧/秒**、尺寸框 **160 × 320**（等比缩进框内，所以横拍宽 160）、取帧容差 **±0.25 s**；每帧算 **HSV 直方图 16×4×4 = 256 维**（归一化到和为 1），相邻帧**卡方距离（归一化 0–1）≥ 0.35** 即切；镜头最短 **1.0 s**（切点离上一个切点和离片尾都要够 1.0 s）；单源上限 **40**（超出反复合并最短的一段进相邻更短的那边）；切不出来 = 整段一个镜头。序号每源从 0 起且等于数组位置，首尾覆盖全片。
- 每镜头中点取一帧 **512 px** 截图存 `shots/shot-<i>.jpg`，这一步的**取帧容差是 ±0.5 s**（走 `KeyframeExtractor`）——和上面切镜头采样的 ±0.25 s **是两个不同的数**，别套用；图像分类（Vision `VNClassifyImageRequest`，置信度 ≥ 0.1）取前 **3** 个标识符作 `labels`（英文）。取不到这一帧的镜头照样保留，标签为空，绝不借邻镜头的标签。
- **读不到画面的源记一份空索引**：`FootageIndex(duration: 0, transcript: nil, shots: [])`，不是跳过、也不是不写。不记的话每次进项目都会重跑一遍它的感知、提示重复堆积、`hasIndexes` 永远为 false。它照样进素材目录，显示成 `0 个镜头`。
- 只有「所有源的索引既没有镜头也没有人声」才报错。

## 素材目录（给模型看）

```
=== 源 S1「IMG_2031」（1:05，没有人声，7 个镜头）===
⟦0⟧ [0:00–0:08] 8s beach, sunset, sea
=== 源 S2「IMG_2044」（0:40，有旁白，3 句，5 个镜头）===
⟨0⟩ [0:00] 今天到京都的第一站是清水寺。 ⟪停顿 0.8s⟫
⟦0⟧ [0:00–0:12] 12s temple, crowd
```

有旁白的源先句子行（格式同口播逐字稿，复用 `TranscriptFormatter.promptText` 并去掉它自己的头行）再镜头行。源别名 S1/S2 按真实 ID 排序编号，映射规则同口播（`SourceAliases`）。

另有「原片事实」，每源一行：`源 S1「IMG_2031」：时长 1 分 5 秒，没有人声，7 个镜头`。

## 联系表

镜头截图按源顺序拼 3×3（每格 320 px，左上角写 `S1 ⟦3⟧`），一张 9 个镜头，整个项目最多 **24 张**（= 前 **216** 个镜头）；超出的镜头一张图也没有，只有文字行。读不到的截图留黑格，标签照写。不看图的模型（`model.vision == false`）只发文字，并附 `blindNotice`，要求 `visualNotes` 写「未看画面」。

图说明 `[联系表 n：S1 ⟦a⟧–⟦b⟧]`；一张图跨两个源时写成 `[联系表 n：S1 ⟦a⟧–S2 ⟦b⟧]`。

发联系表时同时附 `sheetCapNotice`：「联系表只放得下前 216 个镜头，没入图的镜头只按目录里的文字判断。」——别让模型把「没入图」当成「画面里没有」。

## 四次调用

每次调用的**系统提示各不相同**，别混用：

| 调用 | 系统提示 |
|---|---|
| 诊断 `diagnose_footage` | `diagnose.md`（**不拼 knowledge**） |
| 编导 `propose_brief` | `system.md` + 每份 `knowledge/*.md`（各自前面加一行「参考知识：」，按文件名排序，空行拼接） |
| 剪辑师 `propose_plan` | `editor.md` |
| 复验 `review_result` | `review.md` |

vlog 模块**没有** motion.md 这类动效提示词片段。

1. **诊断** `diagnose_footage`（感知完自动触发，`tool_choice: required`）：输入原片事实 + 目录 + 联系表；输出 `summary`、`options[2–3]`（title / pitch / targetDurationSeconds / usesSources / musicMood / style）。
   - **`options` 为空视为坏参数**：解码时抛 `DecodingError`，`ToolCallRetry` 把错误喂回去再要一次。
   - 超过 3 条只留前 3 条。
   - 整体失败 = 跳过，不挡路，直接让用户说目标（`awaitingGoal`）。
2. **编导** `propose_brief`（`tool_choice: auto`，另有 `ask_user`、`inspect_shots`）：输入选定剪法的目标文本（`CutOption.goalText`）或用户目标 + 目录 + 联系表；`inspect_shots` 每轮 ≤10 个镜头、每份方案 ≤2 轮，且只在模型能看图时才提供这个工具。
   - **要图的结果不用 tool 角色回**：先补一条 assistant 消息「我要看这些镜头：源 S1 ⟦3⟧、源 S2 ⟦5⟧」（有 `reason` 时再接「，想确认…」），再补一条**带图的 user 消息**。图只能放在 user 消息里（DeepSeek 明文要求）。
   - 取图抛错 → 回「画面取不到（原因）」；要的镜头序号不存在、返回空数组 → 回「你要的镜头一张都取不到」；两种都要求编导直接出方案或提问，不让它干等。到轮次上限再追一句「画面已看到上限」。
   - 输出 `brief`（audience / coreMessage / structure / scriptDraft[{sourceID, shots[] 或 sentences[], overlayText?, purpose}] / targetDurationSeconds / captionStyle / title / musicMood / visualNotes）。
3. **剪辑师** `propose_plan`（`tool_choice: required`）：输入方案 + 可用字幕样式 + 目录；改稿时另加各段编号表、当前计划 JSON、用户要求、对话历史。输出 `plan.segments[{sourceID, startShot/endShot 或 startSentence/endSentence, exclude[], overlayText?, purpose}]` + `captionStyleID / musicMood / title / targetDurationSeconds`。**不写时间码。**
   App 确定性处理：
   - 别名映射回真实源 ID。
   - 一段同时写了镜头和句子 → **按句算**。
   - 镜头序号越界收回到 `0…count-1` 并记 warning；起止颠倒交换并记 warning。
   - 按句段走口播的 `SentenceClipResolver.resolveLenient` + `ClipResolver` 切点规则；内层警告恒标「第 1 段：」（它每次只收到一个选段），**这截前缀要剥掉**，外层只留计划里的真实段号，否则会出现「第 3 段：第 1 段：…」指错段。
   - **旁白段一段一段单独解析，不跨计划段合并**：每段各自喂 `resolveLenient([这一个选段])` → `renderUnits` → `timeRange`，所以 `mergeContiguous` 只在这一段自己的碎块之间生效。口播是整份计划一起喂、同源相邻句段会并成一段；vlog **不并**。段内超过 0.60 s 的停顿仍按口播规则切开，一段可能因此展开成多个解析单元。切点位置按这个单元**在整个展开列表里的位置**算（`.filmStart` / `.interior` / `.filmEnd`），不是按它在本段里的位置。
   - **同源相邻的镜头段也不合并**，各自成段首尾相接渲染。照口播那样整列合并会让切点、50 ms 淡化的位置和复验摘要的行数全部对不上。
   - 一段既无镜头又无句 / 源不存在 / 源没有镜头 / 无声源写句子 → 丢弃并记 warning；解析后一段都没有才失败。
   - `captionStyleID` 不在 clean / bar / bold / none 里 → 有旁白段给 clean，否则 none。
   - **时长闸门**：目标**只认方案（Brief）的 `targetDurationSeconds`**，不认计划里模型自己写的那个（认它等于让模型把目标改成自己剪出来的长度，闸门形同虚设）。偏离 ±25% 返工一次。
     返工要求用 vlog 措辞（`FootageEditor.reworkInstruction`：「成片实测约 N 秒，目标 M 秒（允许 ±25%，即 0.75M–1.25M 秒）」，秒数是 App 按镜头 / 切点实测的不是模型估的；偏长删整段镜头段或旁白段、偏短补整个镜头或整句旁白，**不是**口播那套「删过渡句、靠 exclude 抠字数」）。返工结果只有比第一版更接近目标才采用；返工失败 / 仍偏离都记 warning。
     **偏短时还有一道闸**：素材总长（全部索引 `duration` 之和）不到目标的 **75%** 就**不返工**——补不出来，返工也白搭，只会多打一次模型、多一条修正记录。偏长则一律返工，不看素材总长。
   - 配乐由 App 落实（曲库或 AI 生成），模型只写情绪词。
4. **复验** `review_result`（`tool_choice: required`）：输入方案、原片事实、计划摘要、修正记录、素材使用、用户最近 3 句；改稿时另加用户本轮要求。输出同口播（`passed` / `summary` / `issues` / `suggestions` / `instructionHandled`）。
   计划摘要每段一行：`[职能] 源 S1 ⟦2–4⟧（7 秒）`（有画面字再接 ` 画面字「…」`）或 `[职能] 源 S2 旁白「前 40 字」（N 秒）`，末尾两行是 `字幕：… ；配乐：… ；标题卡：…` 和 `总时长：约 N 秒（目标 M 秒）`。
   复验失败不挡路，退回用剪辑师自己的 `note`。

改稿后计划与当前版本完全相同 → 不建新版本，提示「这条要求剪辑层做不到，计划没变。」

### 改稿意图

复用口播的 `RevisionIntent.parse`：

- **纯设置改稿**（`isSettingsOnly`，即 `contentText` 为空且命中了设置项）：字幕样式 / 标题 / 配乐直接落到新版本，**不重剪**。
- **时长不是设置**：`targetSeconds` 只改方案的目标，短语仍留在 `contentText` 里交给剪辑师，所以「剪短到 30 秒」会重剪。
- **混合改稿**（又改设置又改内容）：先按上一版设置兜底（字幕样式 / 标题 / 配乐沿用，剪辑师只动段落），再把这一句里夹带的设置盖上去，否则设置那半句会被抹掉。
- vlog 这边只落实 captionStyle / title / music / targetSeconds 四项；口播的 `opening`、`captionMotion` 在 vlog 里没有对应物，只命中这两项的改稿会得到「计划没变」的提示。

## 渲染

- 镜头段 = `[起始镜头.start, 结束镜头.end]`，**一段内**跨的几个镜头连成一个连续区间；**段与段之间不合并**，哪怕同源相邻也各自成段首尾相接。旁白段切点规则同口播（按它在整个展开列表里的位置 `.filmStart` / `.interior` / `.filmEnd` 解）。
- 原声：每切点 **50 ms** 淡化，成片首 **0.25 s** 淡入、末 **0.5 s** 淡出；斜坡按整数刻度、递增、不重叠、都在段内（浮点算会让斜坡重叠 1 刻度直接崩）；无音轨的段插空音频。
- 标题卡：`title` 非空 → 首段首帧冻结 **2 s** + 压暗 + 文字（同口播老标题卡）。
- 字幕：
  - 旁白段按字级时间戳出条（复用口播 `CaptionPlanner`，`captionStyleID == none` 不出）。
  - **cue 要按解析器的切点平移**：`CaptionPlanner` 拿 `clip` 自己再解一次源区间，它每次只拿到一段所以恒按 `.whole` 算；而这一段在成片里的落点是 `FootageResolver` 按位置解的。两者在有静音可吸附时分叉（`.whole` 留 0.60 s、`.interior` 只留 0.05 s，实测差 0.25–0.55 s）。做法：把 `delta = planner 起点 − PlacedRange.start` 先从传给 planner 的段尾里减掉，拿到 cue 后整体（含词级时间戳）加回 `delta`，最后夹进 `[段头, 段尾]`，空的丢掉。不这么做字幕会整体晚出、末条还会提前消失。
  - 镜头段的 `overlayText` 整段一条（起止就是这一段的起止），空串当无。
  - **`captionStyleID == none` 只压掉旁白字幕，不压画面字**：镜头段的 `overlayText` 照出，样式退回 `clean` 渲染。别把这两件事一起关掉。
  - **字幕动效固定 karaoke**：预览的叠层和导出的 videoComposition **两边都显式传** `CaptionMotion.karaoke`，不靠渲染器的默认值——默认值一改，预览和成片就对不上了。vlog 页没有给用户选动效的入口。
- 配乐：
  - 曲库四首 **CC0**（upbeat 轻快 / calm 舒缓 / epic 激昂 / warm 温暖，在 `Packages/Footage/Sources/Footage/Tracks/`，来源与许可见同目录 `LICENSE.md`）。全部是**人演奏 / 创作**的（条目页无 AI 生成声明），转 AAC 128 kbps。四首里**只有 calm 是无缝循环**，其余三首循环时接缝听得出来。
  - `musicMood` 按关键词表映射（upbeat / epic / warm / calm 各一组中英关键词，先匹配到谁就是谁），落不到给 **calm**。
  - 「不配乐」判定：`""` / `无` / `不配乐` / `不配` / `none` / `no` 全词命中，**外加**「以 无 / 不 / 没 开头且含 配乐 / 音乐 / bgm」——认得「无配乐」「不要配乐」「没有音乐」「不需要 BGM」这类编导真会写的说法。取舍：「不安的配乐氛围」也会被当成不配乐，所以编导提示词要求只写情绪词、不写带否定的形容。
  - 第三条音轨铺满全片（不够循环、超出截断）。音量自动化：旁白段 **0.15**、镜头段 **0.6**、切换处 **0.5 s** 线性渐变、首尾 **1 s** 淡入淡出。**落在开头淡入或前一个斜坡里的音量变化点要往后挪到斜坡末尾，不能丢**——丢了音量就一直停在上一个值，「开头 0.8 s 镜头 + 整段旁白」会全程压着 0.6 的配乐。挪出来的斜坡从上一个斜坡末尾起步，连着挪几个也不会重叠。**要跨过结尾淡出起点的斜坡是截短到淡出起点收尾，不是丢掉**；只有截完长度归零（起点已经在淡出区里）才跳过这个变化点。
  - `MusicSpec.fileName = "library:<mood>"` 指包内曲库，其他值是工作目录下的相对文件。
  - 只有用户在设置里开了「AI 生成配乐」**且**绑了配乐能力才走生成，失败回落曲库并提示。
- 预览与导出用同一份合成（导出取 `composition.copy()` 的不可变快照）；竖拍尺寸跟随首段的旋转元数据。

## 模型出格时的兜底

同口播：

- 没调工具 → 补一句再要一次。
- 参数不是合法 JSON / 解不出目标结构 → 把错误喂回去再要一次（`ToolCallRetry`）。
- `plan` 平铺在最外层（没套 `{"plan":…,"note":…}`）也收。
- 字符串数组写成单个字符串也收（`LooseStringList`：`structure`、`exclude`、`usesSources`）。
- 缺字段按默认值读：`targetDurationSeconds` 缺省 60、`captionStyleID` 缺省 `none`、其余字符串缺省空串。
- `overlayText` 空串或只有空白当无。
- 重试一次仍解不出来 → 告诉用户「格式不对，再发一次试试」，原文留在模型日志里。
""",
    )
}
