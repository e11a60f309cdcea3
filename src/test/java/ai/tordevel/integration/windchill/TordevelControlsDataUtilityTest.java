package ai.tordevel.integration.windchill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ptc.core.components.descriptor.ModelContext;
import com.ptc.core.components.rendering.RenderingContext;
import com.ptc.core.components.rendering.guicomponents.HTMLGuiComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.WTObject;
import wt.part.WTPart;

class TordevelControlsDataUtilityTest {

    private static String draw(Object value) throws Exception {
        HTMLGuiComponent component = (HTMLGuiComponent) value;
        StringWriter out = new StringWriter();
        component.getRenderer().draw(component, new PrintWriter(out, true), new RenderingContext());
        return out.toString();
    }

    private static String tag(String identity) {
        return "<iqlm-resource-actions data-identity=\"" + identity + "\"></iqlm-resource-actions>";
    }

    @Test
    void drawsTheReferenceOfPartsDocumentsAndCadDocuments() throws Exception {
        TordevelControlsDataUtility utility = new TordevelControlsDataUtility();
        for (WTObject object : List.of(new WTPart("bolt", null), new WTDocument("spec", null), new EPMDocument("bolt.prt", null))) {
            String reference = "OR:" + object.getClass().getName() + ":" + object.getId();
            assertEquals(tag(reference), draw(utility.getDataValue("tordevelControls", object, new ModelContext())));
        }
    }

    @Test
    void otherObjectsGetAnEmptyIdentity() throws Exception {
        Object value = new TordevelControlsDataUtility().getDataValue("tordevelControls", "not a record", new ModelContext());
        assertEquals(tag(""), draw(value));
    }

    @Test
    void aQuoteInTheIdentityIsEscaped() throws Exception {
        assertEquals(tag("OR:a&quot;&gt;b"), draw(new ControlsComponent("OR:a\">b")));
    }
}
