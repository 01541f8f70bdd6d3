package com.altatix.findbugs

import com.altatix.findbugs.requirement.Requirement

/**
 * The messages that brief the agent that hunts.
 */
object HuntBrief {

  /**
   * The separator between the ask and the brief, in message, resume, rewrite, knowledge and
   * changed.
   */
  const val NOTE = "\n\n---\n"

  /**
   * Counted in String.length after trimming. A body of 30,000 characters is carried whole; one of
   * 30,001 is replaced by its length and where to read it, never cut to a prefix.
   */
  private const val MAX_BODY = 30_000

  fun message(ask: String?, base: String?, head: String?, tool: String, web: WebEngine = WebEngine.DEFAULT, scope: HuntScope = HuntScope()): String {
    val pr = scope.pr
    // An ask that is blank after trimming counts as no ask. The fallback order is pull request,
    // then uncommitted changes, then a base and head pair. Only one of base or head falls through
    // to the folder case.
    val intent = ask?.trim()?.takeIf { it.isNotEmpty() }
      ?: when {
        // With no title the quotes are left out: "Test the pull request locally."
        pr != null -> "Test the pull request${pr.title?.let { " \"$it\"" }.orEmpty()} locally."
        scope.changes -> "Test my uncommitted changes locally."
        base != null && head != null -> "Test what changed between `$base` and `$head` locally."
        else -> "Test what changed in this folder locally; with no changes, its main flows."
      }
    return buildString {
      append(intent)
      append(NOTE)
      append("Test the changes the way their developer would, by running tests, not by reviewing code. Start by running `")
      append(tool); append(" guide` and follow it, then `"); append(tool); append(" knowledge .`: ")
      append("what earlier hunts learned about this app by running it. Before you write a kind of test, ")
      append("use its skill (`"); append(tool); append(" guide <skill>`: unit-kotlin, unit-go, unit-typescript, unit-python, unit-rust, playwright, maestro). ")
      // lenses and context end each sentence with a space and return "" when they have nothing to
      // say, so the text around them stays spaced either way.
      append(lenses(scope, tool))
      append("Then plan first with `"); append(tool); append(" plan` (each change, the cheapest level that ")
      append("shows it, UNIT, INTEGRATION or UI, and why), run the project's existing tests of the changed ")
      append("files, naming each line one of them already shows: that line needs no new test. Only for a line no ")
      append("existing test shows, write the smallest test at its level and run it naming its line: the ")
      append("project's own tests with `"); append(tool); append(" test`, a browser test with `"); append(tool)
      append(" run`. A browser test is only for what the screen alone shows. Finish from `")
      append(tool); append(" hunt`, and report what the runs show, bugs included. Keep what a run teaches ")
      append("you about the app (how it starts, how a test signs in, the onboarding, a control's name) with `")
      append(tool); append(" learn`, updating a fact that turned out wrong. ")
      // web() ends on a full stop with no space, so one is added here.
      append(web(web)); append(' ')
      append("Talk to me in short, plain sentences, as its \"How you talk to the person\" says. ")
      append(context(scope, tool))
      append("Stay in this folder: read, search and write nothing outside it. Never end the hunt because a ")
      append("`"); append(tool)
      append("` command failed: do what its error says and go on. If your sandbox blocks one, ask me for the ")
      append("permission to run it, as your CLI lets you. If no runner starts the app, or none can be started ")
      append("from here, start it yourself the way the project does, or ask me to. Do not look into the ")
      append("command, its script or where it comes from, and do not try to repair it.")
    }
  }

  /**
   * What the hunt is told about the change: a pull request's description, when there is one.
   * A description too long to carry arrives as its length and where to read it, not as a prefix of it.
   */
  private fun context(scope: HuntScope, tool: String): String = buildString {
    val pr = scope.pr
    if (pr != null) {
      append("The pull request")
      pr.title?.let { append(" \"").append(it).append('"') }
      pr.url?.let { append(" (").append(it).append(")") }
      append(" changes `").append(pr.base).append("` into `").append(pr.head).append("`: ")
      append("`").append(tool).append(" changes . ").append(pr.base).append(' ').append(pr.head)
      append("` lists what it changed. ")
      // A body that is empty after trimming adds nothing, and the length test uses the trimmed
      // body.
      pr.body?.trim()?.takeIf { it.isNotEmpty() }?.let { body ->
        if (body.length <= MAX_BODY) {
          append("Its description says what it means to do:\n\n").append(body).append("\n\n")
        } else {
          append("Its description is ").append(body.length)
          append(" characters, too long to carry here, so none of it is in this message: read it whole")
          // Without a url the agent is pointed at wherever the pull request is kept.
          append(pr.url?.let { " at $it" } ?: " where the pull request is kept")
          append(" before you plan. ")
        }
      }
    }
    if (scope.changes) append("The uncommitted changes are what `").append(tool).append(" changes .` lists. ")
    val reason = scope.refused
    // Order matters: a checked-out branch wins over a refusal, and a refusal is reported only when
    // a head was named. A head with no branch and no reason gets the last case; with no head and
    // no branch nothing is said.
    when {
      // Checked out: the app the hunt starts runs these changes.
      scope.branch != null -> append("I checked out `").append(scope.branch)
        .append("` in this folder, so the app you start runs these changes. ")
      // The head was named but could not be checked out: say so and keep the hunt honest about
      // what it runs.
      scope.head != null && reason != null -> append("I could not check out `").append(scope.head)
        .append("` here: ").append(reason.trim())
        .append(" Nothing was switched, and my uncommitted changes are untouched. ")
        .append("So what this folder runs is what is checked out now, not that branch: say so to me in ")
        .append("one line before you test, test what of the changes it has, and say plainly what you ")
        .append("could not test because of it. Never commit, stash, reset or check out anything yourself. ")
      // A head that is not a branch here: the hunt has to check what it runs.
      scope.head != null -> append("`").append(scope.head)
        .append("` is not a branch in this folder, so nothing was checked out: before you test, check ")
        .append("that what is checked out has the changes, and say so if it does not. ")
    }
    // The requirements this app was given; the named ones are where the hunt starts.
    if (scope.requirements.isNotEmpty()) {
      append("I gave ")
      // One requirement reads "a requirement"; three read "3 requirements".
      append(if (scope.requirements.size == 1) "a requirement" else "${scope.requirements.size} requirements")
      append(" for this app (")
      append(scope.requirements.joinToString { "\"${it.title}\"" })
      append("): `").append(tool).append(" requirements .` lists them with their ids, and a file ")
      append("among them is read where it is. Read them before you decide what to test: a bug is the ")
      append("app not doing what they say, and each bug you report cites the one it breaks. ")
      // Keeps the order of scope.requirements, not of scope.named. A named id that matches no
      // requirement adds nothing, and if none match, the "Start with" sentence is left out.
      val named = scope.requirements.filter { it.id in scope.named }
      if (named.isNotEmpty()) {
        append("Start with ")
        append(named.joinToString(" and ") { "\"${it.title}\" (`${it.id}`)" })
        append(", which I named. ")
      }
    }
  }

  /**
   * The lenses a hunt looks through, less those turned off, and the person's own skills.
   */
  private fun lenses(scope: HuntScope, tool: String): String = buildString {
    // Keeps Lens.entries order. When every lens is off, the whole lens sentence is left out,
    // including the list of what was turned off.
    val on = Lens.entries.filterNot { it in scope.lensesOff }
    if (on.isNotEmpty()) {
      append("While you plan, after a line for each thing the change does differently, look at it through ")
      // "each lens" only when no lens is off; otherwise the named subset follows.
      append(if (on.size == Lens.entries.size) "each lens" else "these lenses")
      append(" of the `lenses` skill (`").append(tool).append(" guide lenses`): ")
      append(on.joinToString { it.id })
      if (scope.lensesOff.isNotEmpty()) {
        append("; I turned off ")
        // Turned-off lenses are listed in Lens.entries order, not in the order they were given.
        append(Lens.entries.filter { it in scope.lensesOff }.joinToString { it.id })
        append(", so leave ").append(if (scope.lensesOff.size == 1) "it" else "them").append(" out")
      }
      append(". A lens adds a line only where a test can show what it suspects. ")
    }
    if (scope.ownSkills.isNotEmpty()) {
      append("I added skills of my own (")
      append(scope.ownSkills.joinToString { "`$it`" })
      append(", from `my-skills`): read each before you plan and follow it as you follow the guide; where ")
      append("one says otherwise than the guide about what to look for, mine wins. ")
    }
  }

  /** Which skill the hunt writes its web tests with. */
  fun web(engine: WebEngine): String = when (engine) {
    WebEngine.PLAYWRIGHT -> "Write web tests as Playwright specs (the `playwright` skill), never as Maestro flows."
    WebEngine.MAESTRO -> "Write web tests as Maestro flows (the `maestro` skill), never as Playwright specs."
  }

  /**
   * The message that resumes a hunt that stopped before the plan was done. It resumes rather than
   * restarts: `hunt .` shows each line of the plan with what its runs already recorded.
   */
  fun resume(tool: String, left: List<String>, why: String?): String = buildString {
    // A blank or null reason adds no parentheses. "timeout" gives "stopped before it was done
    // (timeout)."
    val end = why?.trim()?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
    append("Continue the hunt.").append(NOTE)
    append("The hunt stopped before it was done").append(end).append(". Nothing it recorded is lost: ")
    append("run `").append(tool).append(" hunt .` to see each line of your plan with what its runs showed. ")
    // An empty list means every line has a run or a skip, so the agent only finishes.
    if (left.isEmpty()) {
      append("Every line has a run or a skip: finish from what `hunt` prints. ")
    } else {
      // Line ids are printed as given. One gives "Line 3 has"; several give "Lines 2, 5 have".
      if (left.size == 1) append("Line ").append(left.first()).append(" has")
      else append("Lines ").append(left.joinToString(", ")).append(" have")
      append(" no run and no skip yet: go on with ").append(if (left.size == 1) "it" else "them").append(", one at a time, as the guide says. ")
    }
    append("A run that was going when the hunt stopped has no verdict: run that test again. Do not write ")
    append("the plan again unless it changed, and do not repeat a run that already has its verdict.")
  }

  /**
   * The message that rewrites one test that failed. The run's own evidence is pointed at rather
   * than carried: `result` prints its failures, the screen it ended on, its pictures and its console.
   */
  fun rewrite(tool: String, test: String, run: String?, fresh: Boolean = false): String = buildString {
    // With no run id there is no pointer to `result`, and the sentence just ends after "did not
    // pass".
    val evidence = run?.let {
      " (`$tool result . $it` prints what that run showed: its failures, the page it ended on, its pictures and its console)"
    }.orEmpty()
    append("Rewrite the test `").append(test).append("`: it failed.").append(NOTE)
    // A fresh agent is first sent to the guide and to what is known about the app.
    if (fresh) {
      append("Start by running `").append(tool).append(" guide` and follow it for how tests are written and ")
      append("run here, then `").append(tool).append(" knowledge .`. Stay in this folder: read, search and ")
      append("write nothing outside it. ")
    }
    append("I ran `").append(test).append("` and it did not pass").append(evidence).append(". ")
    append("First decide whose fault it is, from what the run showed and the code: the test's (a ")
    append("control found the wrong way, a wait, an account or data it assumed, a page the app sent it to) ")
    append("or the app's. If the test is wrong, rewrite it after reading its skill (`")
    append(tool).append(" guide <skill>`), keeping what it checks: its scenario and what it expects stay, ")
    append("unless they were wrong about what the app is meant to do, and then say so. Run it again with `")
    append(tool).append(" run` (or `").append(tool).append(" test` for one of the project's own tests) until ")
    append("it runs to a verdict that is about the app. If the app is wrong, do not change the test to make ")
    append("it pass: leave it failing, find the cause and report it with `").append(tool).append(" issue`. ")
    append("Never loosen a check, raise a wait or delete an `expect` to get a pass. Tell me in one or two plain ")
    append("sentences what was wrong and what you changed.")
  }

  /**
   * The message that has the app learned, or, with `refresh` and facts already kept, has what is
   * known checked against the app as it is now. `fresh` first sends the agent to the guide.
   */
  fun knowledge(tool: String, refresh: Boolean, known: Int, fresh: Boolean = false): String {
    val find = "how each program of the app starts and where it answers (`APP`; `$tool runners .` lists " +
      "the saved runners), how a test can sign in without a real identity provider (`SIGN_IN`), what a " +
      "new account goes through before it is ready, as steps in order (`ONBOARDING`), the main screens " +
      "and how each is reached (`SCREEN`), the data a test needs to be there (`DATA`), and how the " +
      "project's own tests are written and run (`TESTS`)"
    val rules = "Read it in the project's own files: its README, package and build files, its routes, its " +
      "sign-in, its seed data, its tests. A fact read from the code has no `run` and stays unchecked: " +
      "say only what the code shows, never a guess, and never a password, a token or a key. Where the " +
      "app is already running (`$tool origins`), you may check a fact with a run and cite it. Write no " +
      "test into the project for this and change no code. One fact a key, said so a later hunt can act on it."
    val start = if (fresh) {
      "Start by running `$tool guide knowledge`: it says how a fact is written and kept. Stay in this " +
        "folder: read, search and write nothing outside it. "
    } else {
      "`$tool guide knowledge` says how a fact is written and kept. "
    }
    // The refresh brief needs both a refresh and at least one kept fact. A refresh with zero facts
    // gets the learn brief instead, since there is nothing to check.
    return if (refresh && known > 0) {
      buildString {
        append("Refresh what is known about this app.").append(NOTE)
        append(start)
        append("`").append(tool).append(" knowledge .` prints the ").append(known)
        // One fact reads "1 fact"; more read "N facts".
        append(" ").append(if (known == 1) "fact" else "facts").append(" kept, each with its state. ")
        append("Check each against the app as it is now. ")
        append("One that changed: learn it again under the same key, with what is true now. ")
        append("One about something that is gone, or that says what another fact says: forget it ")
        append("(`").append(tool).append(" forget . <key>`). One that still holds: leave it as it is. ")
        append("Then add what is missing of: ").append(find).append(". ")
        append(rules)
        append(" Tell me in a few plain lines what you changed, what you forgot and what you added.")
      }
    } else {
      buildString {
        append("Learn this app.").append(NOTE)
        append(start)
        if (known == 0) append("Nothing is known about this app yet, so every hunt would find it out again. ")
        append("Find out, and keep with `").append(tool).append(" learn . -`: ")
        append(find).append(". ")
        append(rules)
        append(" Tell me in a few plain lines what you learned and what you could not find out.")
      }
    }
  }

  /**
   * The ask, followed by the engine web tests are written with from now on.
   */
  fun changed(ask: String, engine: WebEngine): String = buildString {
    // The ask comes first, then the same separator, then the engine sentence.
    append(ask).append(NOTE).append("From now on: ").append(web(engine))
    append(" Tests already saved stay as they are.")
  }
}
