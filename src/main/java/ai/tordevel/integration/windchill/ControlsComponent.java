package ai.tordevel.integration.windchill;

import com.ptc.core.components.rendering.guicomponents.HTMLGuiComponent;

import java.io.Serializable;

/**
 * 레코드별(Part/Document/Epm) IQLM 컨트롤을 렌더링하기 위한 컴포넌트입니다.
 * 
 * HTML 출력은 {@link ControlsHTMLRenderer}에서 수행합니다.
 */
@SuppressWarnings("serial")
public class ControlsComponent extends HTMLGuiComponent implements Serializable {

    /**
     * Identity may be empty for unsupported record types, and the renderer still prints the tag.
     */
    public ControlsComponent(String identity) {
        setRenderer(new ControlsHTMLRenderer(identity));
    }

    /**
     * Sorting and comparison use the component id, not the identity.
     */
    @SuppressWarnings("rawtypes")
    public Comparable getInternalValue() {
        return getId();
    }
}
