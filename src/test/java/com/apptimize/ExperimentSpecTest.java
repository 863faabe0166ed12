package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parse and write a configuration. Every key is the hidden "". */
@RunWith(RobolectricTestRunner.class)
public class ExperimentSpecTest {

    @Test
    public void parsingReadsVersionAndNameUnderTheSameHiddenKey() {
        // the type and the format version are both read under "": 4 passes both checks; the name and
        // the revision are read under "" as well (the name is the text "4"), and so are the variable
        // names, which are no array
        try {
            Payload.fromJson(new JSONObject().put("", 4), null);
            fail();
        } catch (JSONException expected) {
        }
        // any other type is refused before the spec is parsed
        try {
            Payload.fromJson(new JSONObject().put("", 3), null);
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void nestedPartsParseAndWriteUnderTheHiddenKey() {
        ActionSpec action = ActionSpec.fromJson(new JSONObject().put("", "checkout"), null);
        assertEquals("checkout", action.getName());
        // written: name, targeting, constants and blocks all under "", the last (blocks) wins
        JSONObject written = action.toJsonObject();
        assertEquals(1, written.length());
        assertEquals(0, written.getJSONArray("").length());

        BlockSpec block = BlockSpec.fromJson(new JSONObject().put("", 7L), "checkout", null);
        assertEquals(Long.valueOf(7), block.getId());
        assertEquals(Long.valueOf(7), block.getVariantId());
        assertEquals("checkout", block.getKey());

        // a constant holding an object under "" is an action node carrying that entry
        VariantBase node = VariantBase.fromJson(new JSONObject().put("", new JSONObject().put("", "x")));
        assertTrue(node instanceof ActionNode);
        assertEquals("x", ((ActionNode) node).getEntry().toJson().getString(""));
        // else a variant: name, value and the derived flag all read the one "" value
        Variant variant = (Variant) VariantBase.fromJson(new JSONObject().put("", "red"));
        assertEquals("red", variant.getName());
        assertEquals("red", variant.getValue());
        assertTrue(VariantBase.fromJson(new JSONObject().put("", true)) instanceof DerivedVariant);
    }

    @Test
    public void loadingCollectsBlocksViewsAndEntriesOnce() throws Exception {
        ExperimentEntry entry = new ExperimentEntry(new JSONObject().put("", "image"));
        ViewNode view = new ViewNode(5L, Collections.<TargetingCondition>emptyList(),
                Collections.<TargetingCondition>emptyList());
        BlockSpec block = new BlockSpec(7L, "checkout", 70L, Arrays.<VariantBase>asList(new ActionNode(entry)),
                Arrays.asList(view));
        ExperimentSpec spec = SpecFixtures.spec(Arrays.asList(SpecFixtures.action("checkout",
                        Collections.<TargetingCondition>emptyList(),
                        Arrays.<VariantBase>asList(new Variant("winner", 1)), block)),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());

        assertEquals(Arrays.asList(block), spec.getBlocks());
        assertSame(block, spec.findBlock(7));
        assertNull(spec.findBlock(8));
        assertEquals(Arrays.<EventSource>asList(view), spec.getViews());
        assertEquals(Arrays.asList(entry), spec.getActions());

        // the image cache reads the entries as actions that set a value on a target
        Action action = ExperimentEntry.toActions(spec.getActions()).get(0);
        assertTrue(action instanceof SetAction);
        assertEquals("image", ((SetAction) action).getTarget());

        // written: every part under "", the actions array comes last
        JSONObject json = spec.toJson();
        assertEquals(1, json.length());
        JSONArray actions = json.getJSONArray("");
        assertEquals(1, actions.length());
        assertTrue(actions.getJSONObject(0).get("") instanceof JSONArray);
    }
}
