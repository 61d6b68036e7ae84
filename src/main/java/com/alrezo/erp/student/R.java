package com.alrezo.erp.student;

/**
 * R 클래스는 앱 전체에서 사용하는 리소스 ID를 담고 있습니다.
 * 이 클래스는 각 분야별 리소스를 중첩 클래스로 구분합니다.
 */
public final class R {

    private R() {}   // 외부에서 인스턴스 생성을 막음

    /**
     * 테마(스타일) 관련 리소스 ID를 정의한 클래스
     */
    public static final class style {
        /** AppTheme 스타일 ID */
        public static int AppTheme = 0x7f090000;

        private style() {}
    }
}
