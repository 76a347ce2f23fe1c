/* ZReport 页面脚本：报表页面、查询页面和CRUD页面生成的代码所调用的函数 */

/* 打印报表：控制条等带noprint样式的部分不打印 */
function printReport() {
	window.print();
}
