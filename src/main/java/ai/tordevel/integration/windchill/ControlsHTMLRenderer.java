/*
 * Prints one custom iqlm-resource-actions element whose data-identity attribute holds the record
 * reference passed to the constructor.
 */
package ai.tordevel.integration.windchill;

import com.ptc.core.components.rendering.AbstractRenderer;
import com.ptc.core.components.rendering.RenderingContext;
import com.ptc.core.components.rendering.RenderingException;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.cxf.transport.commons_text.StringEscapeUtils;

/**
 * 레코드별 IQLM 컨트롤 태그를 출력하는 렌더러입니다.
 */
@SuppressWarnings("serial")
public class ControlsHTMLRenderer extends AbstractRenderer<ControlsComponent> implements Serializable {

    /**
     * Fixed at construction; an empty string yields data-identity="".
     */
    private String identity;

    public ControlsHTMLRenderer (String identity) {
        this.identity = identity;
    }

    @Override
    protected void renderObject(ControlsComponent component, PrintWriter pw, RenderingContext context)
            throws RenderingException {
        // 레코드 참조 문자열을 data-identity 속성에 담은 태그만 출력합니다.
        final String safeIdentity = StringEscapeUtils.escapeHtml4(identity);
        // The identity is escaped first, so a double quote in it is written as &quot; instead of
        // closing the attribute.
        pw.print("<iqlm-resource-actions data-identity=\"" + safeIdentity + "\"></iqlm-resource-actions>");
    }

    /**
     * Accepts only ControlsComponent instances.
     */
    protected boolean isValidForObject(Object object) {
        return object instanceof ControlsComponent;
    }
}
