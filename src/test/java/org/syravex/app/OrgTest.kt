package org.syravex.app

import androidx.compose.ui.test.hasContentDescription
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.syravex.stubs.KeyStoreStandIn
import org.syravex.stubs.NodeStub

/** Acme, given to the node stand-in by its data file, seen through MainActivity and Shell. */
abstract class OrgSteps : Steps() {
    /** Acme with its door and running model; this phone is a [role] there, and already in when [joined]; Ada's device is on when [adaOn]. */
    fun organization(role: String, joined: Boolean = true, adaOn: Boolean = true): NodeStub {
        val org = tmp.newFile("org.json").apply {
            writeText("""{"name":"Acme","reserve":500000,"daily":20000,"doors":[{"name":"Acme Lab"}],"model":"gemma-3-1b",
                "you":{"role":"$role","department":"Lab"},"people":[{"name":"Ada","role":"member","department":"Lab","online":$adaOn}]}""")
        }
        val node = node(Edition.apiPort, org).apply { admitAfterMs = 1 }
        if (joined) joinCluster(knockDoor(listDoors().first().key).getOrThrow(), "Phone") {}
        return node
    }
}

@RunWith(RobolectricTestRunner::class)
class OrgTest : OrgSteps() {
    @Test fun organizationHomeIsElsewhereInTheHomeEdition() {
        organization("member")
        launch("home")
        see("This is an organization's AI.")
    }
}

/** Runs only in the organization build (mvn -Porganization). */
@RunWith(RobolectricTestRunner::class)
class OrgEditionTest : OrgSteps() {
    @Test fun doorIsJoined() {
        organization("member", joined = false)
        launch()
        tap("Join with this phone")
        see("JOINED")
    }

    @Test fun memberAsksTheRunningModel() {
        organization("member")
        launch("explore")
        see("RUNNING NOW")
        tap("Ask it")
        see("Ask anything")
    }

    @Test fun memberIsOutsideAfterTwentySecondsAlone() {
        val node = organization("member", adaOn = false)
        launch("home")
        see("You are outside", ms = 40_000)
        // A poll that then finds no home (the node gone) leaves the outside screen.
        node.stop()
        see("You are outside", times = 0)
    }

    @Test fun memberSeesTheBalanceAndAsksForMore() {
        organization("member")
        launch("earn")
        see("20 000")
        tap("Ask for more tokens")
        type("A long report")
        tap("Ask for 5 000 tokens")
        see("You asked for 5 000 tokens")
    }

    @Test fun administratorGivesTokensAndSavesADepartment() {
        organization("admin")
        askForMore(5_000, "A long report")
        launch("home")
        see("500k")
        tap("5 000 ·")
        tap("1.0k")
        tap("Give 1.0k tokens")
        see("499k")
        type("Legal")
        tap("Save the department")
        see("ACME · LEGAL")
    }

    @Test fun administratorOpensTheLanApi() {
        KeyStoreStandIn.install()
        organization("admin")
        launch("me/api")
        tap(hasContentDescription("Open on the network"))
        see("om-")
    }
}
